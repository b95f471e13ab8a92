package android.databinding;

/**
 * Written by hand for the data binding runtime (its compiler would generate it): ViewDataBinding's
 * static initializer reads TARGET_MIN_SDK.
 */
class DataBinderMapper {
    /**
     * A compile-time constant: a class that reads it keeps the value it was built with, so a
     * change needs a rebuild of that class.
     */
    static final int TARGET_MIN_SDK = 16;
}
