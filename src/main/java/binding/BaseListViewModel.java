package binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of the landscape variant of the tile-server URL page; it holds the same views as the
 * portrait one.
 */
public class BaseListViewModel extends ElevationRepository {
  public BaseListViewModel(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
