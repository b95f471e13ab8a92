package android.databinding;

/**
 * Written by hand for the data binding runtime: the data binding compiler, which would generate it,
 * does not run in this build. No binding adapter needs a component here.
 */
public interface DataBindingComponent {
}
