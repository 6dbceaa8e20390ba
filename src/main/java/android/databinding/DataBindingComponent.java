package android.databinding;

/**
 * Component handed to every binding. None of the app's bindings use instance binding adapters
 * (they call the static TextViewBindingAdapter.setText only), so it declares no getters.
 */
public interface DataBindingComponent {
}
