package androidx.databinding;

/**
 * Written here as the data-binding compiler would: the app's binding adapters are all static, so
 * the component declares no getters.
 */
public interface DataBindingComponent {
}
