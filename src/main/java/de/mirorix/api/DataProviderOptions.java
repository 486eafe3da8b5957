package de.mirorix.api;

/**
 * Options for absracted data providers
 */
public class DataProviderOptions {

    /**
     * defines whether object wrappers are consumed
     */
    private boolean mConsumesWrapper;

    /*************************************************
     * Constructor
     *************************************************/

    /**
     * constructor using Builder
     * 
     * @param builder
     *          Builder to set options
     */
    protected DataProviderOptions(final Builder builder) {
        // The builder's value is copied, so later builder calls do not affect options already
        // built. It defaults to false.
        mConsumesWrapper = builder.mConsumesWrapper;
    }

    /*************************************************
     * Member Methods (public)
     *************************************************/

    /**
     * responds with whether object wrapper should be consumed
     * 
     * @return the value of mConsumesWrapper
     */
    public boolean consumesWrapper() {
        return mConsumesWrapper;
    }

    /**
     * defines whether object wrapper should be consumed
     * 
     * @param consumes
     *          defines whether wrapping objects will be consumed
     */
    public void setConsumesWrapper(final boolean consumes) {
        // Options stay mutable after building, so a change here is seen by every caller sharing
        // this instance.
        mConsumesWrapper = consumes;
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
    public static class Builder {

        /**
         * defines whether object wrapper should be consumed
         */
        private boolean mConsumesWrapper;

        /*************************************************
         * Constructor
         *************************************************/

        /**
         * Basic constructor
         */
        public Builder() {
        }

        /*************************************************
         * Member Methods (public)
         *************************************************/

        /**
         * defines whether object wrapper should be consumed
         * 
         * @param consume
         *          defines whether wrapper objects are consumes
         * @return returns builder for further options
         */
        public Builder consumesWrapper(final boolean consume) {
            // This returns the same builder so that calls can be chained. If it is never called,
            // build() yields false.
            mConsumesWrapper = consume;
            return this;
        }

        /**
         * creates a DataprovierOption using this builder
         * 
         * @return DataProviderOption containing options of this builder
         */
        public DataProviderOptions build() {
            // Each call creates a new, independent instance from the builder's current state.
            return new DataProviderOptions(this);
        }
    }
}
