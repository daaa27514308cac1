package androidx.databinding;

/**
 * The app's data-binding component, which the data binding compiler writes for each app: the
 * bindings take one where binding adapters need an instance. This app's adapters need none.
 */
public interface DataBindingComponent {
}
