package androidx.databinding;

/**
 * The app's binding component, as the data binding compiler generates it: the app has no binding
 * adapters of its own, so it declares no getters.
 */
public interface DataBindingComponent {
}
