package de.mirorix.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Options for ArrayedDataProvider: the tags of providers to be skipped
 */
public class ArrayedDataProviderOptions extends DataProviderOptions {

    /**
     * tags of the read providers to be skipped
     */
    private Set<String> mBlockedReadProviders;

    /**
     * tags of the write providers to be skipped
     */
    private Set<String> mBlockedWriteProviders;

    /*************************************************
     * Constructor
     *************************************************/

    /**
     * constructor using Builder
     *
     * @param builder
     *          Builder to set options
     */
    protected ArrayedDataProviderOptions(final Builder builder) {
        super(builder);
        mBlockedReadProviders = new HashSet<String>(builder.mBlockedReadProviders);
        mBlockedWriteProviders = new HashSet<String>(builder.mBlockedWriteProviders);
    }

    /*************************************************
     * Member Methods (public)
     *************************************************/

    /**
     * @return tags of the read providers to be skipped
     */
    public Set<String> getBlockedReadProviders() {
        return mBlockedReadProviders;
    }

    /**
     * @return tags of the write providers to be skipped
     */
    public Set<String> getBlockedWriteProviders() {
        return mBlockedWriteProviders;
    }

    /*************************************************
     * static Member Methods (public)
     *************************************************/

    /**
     * returns new builder
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /*************************************************
     * Builder Class
     *************************************************/

    /**
     * Builder used to create setup
     */
    public static class Builder extends DataProviderOptions.Builder {

        private Set<String> mBlockedReadProviders = new HashSet<String>();

        private Set<String> mBlockedWriteProviders = new HashSet<String>();

        /**
         * blocks read providers
         *
         * @param tags
         *          tags of the providers to be skipped when reading
         * @return returns builder for further options
         */
        public Builder blockedReadProviders(final String... tags) {
            mBlockedReadProviders.addAll(Arrays.asList(tags));
            return this;
        }

        /**
         * creates ArrayedDataProviderOptions using this builder
         *
         * @return ArrayedDataProviderOptions containing options of this builder
         */
        @Override
        public ArrayedDataProviderOptions build() {
            return new ArrayedDataProviderOptions(this);
        }
    }
}
