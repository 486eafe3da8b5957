package de.mirorix.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Set of rules telling a data provider which source class has to be loaded and transformed,
 * when an object of a target class is requested.
 */
public class TransformationRules {

    /*************************************************
     * Member Variables
     *************************************************/

    /**
     * rules per target class, in the order they were added
     */
    private Map<Class<?>, List<TransformationRule<?>>> mRules =
            new HashMap<Class<?>, List<TransformationRule<?>>>();

    /*************************************************
     * Member Methods (public)
     *************************************************/

    /**
     * adds a rule for the given target class
     *
     * @param targetClass
     *          class of the objects the rule produces
     * @param rule
     *          the rule
     */
    public <T> void addRule(final Class<T> targetClass, final TransformationRule<? super T> rule) {
        List<TransformationRule<?>> rules = mRules.get(targetClass);

        if (rules == null) {
            rules = new ArrayList<TransformationRule<?>>();
            mRules.put(targetClass, rules);
        }
        rules.add(rule);
    }

    /**
     * finds the first rule added for the target class that applies to the identifier
     *
     * @param targetClass
     *          class of the requested objects
     * @param identifier
     *          identifier of the requested object
     * @return the rule, or null if none applies
     */
    public TransformationRule<?> findRule(final Class<?> targetClass, final String identifier) {
        List<TransformationRule<?>> rules = mRules.get(targetClass);

        if (rules != null) {
            for (TransformationRule<?> rule : rules) {
                if (rule.appliesTo(identifier)) {
                    return rule;
                }
            }
        }
        return null;
    }

    /*************************************************
     * Rule Class
     *************************************************/

    /**
     * A single rule: load the source class (a transformable object) instead of the target
     * class, then transform it.
     *
     * @param <T>
     *          type the source class transforms into
     */
    public static class TransformationRule<T> {

        /**
         * class that is loaded from the provider
         */
        private Class<? extends ITransformableObject<T>> mSourceClass;

        /**
         * whether the source objects are wrapped in an object, see DataProviderOptions
         */
        private boolean mConsumesWrapper;

        /**
         * the rule only applies to identifiers starting with this prefix (null: to all)
         */
        private String mIdentifierPrefix;

        /**
         * constructor
         *
         * @param sourceClass
         *          class that is loaded from the provider
         * @param consumesWrapper
         *          whether the source objects are wrapped in an object
         */
        public TransformationRule(final Class<? extends ITransformableObject<T>> sourceClass,
                                  final boolean consumesWrapper) {
            mSourceClass = sourceClass;
            mConsumesWrapper = consumesWrapper;
        }

        /**
         * restricts this rule to identifiers starting with the given prefix
         *
         * @param prefix
         *          the prefix
         * @return this rule
         */
        public TransformationRule<T> restrictToIdentifierPrefix(final String prefix) {
            mIdentifierPrefix = prefix;
            return this;
        }

        /**
         * @return the class that is loaded from the provider
         */
        public Class<? extends ITransformableObject<T>> getSourceClass() {
            return mSourceClass;
        }

        /**
         * @return options for loading the source class
         */
        public DataProviderOptions getLoadOptions() {
            return DataProviderOptions.builder().consumesWrapper(mConsumesWrapper).build();
        }

        /**
         * @param identifier
         *          identifier of the requested object
         * @return whether this rule applies to the identifier
         */
        public boolean appliesTo(final String identifier) {
            return mIdentifierPrefix == null || identifier.startsWith(mIdentifierPrefix);
        }
    }
}
