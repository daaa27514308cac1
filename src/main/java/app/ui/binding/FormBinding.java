/*
 * Declares the typed view fields and the bindable view model reference shared by two concrete
 * bindings of one form layout, plus the static inflate entry points that create them. A subclass
 * hands in views already resolved from the layout, stores them through the protected constructor,
 * and keeps mViewModel current through its setViewModel override.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.miberen.mapapp.R;
import com.google.android.material.textfield.TextInputEditText;

import wizard.CustomLayerViewModel;

/**
 * Base binding for R.layout.frag_add_tiled_online_layer_name. FormBindingImpl and FormAltBindingImpl both extend it and set
 * every view field once through this constructor.
 */
public abstract class FormBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox checkBoxFirst;

  @NonNull
  public final CheckBox checkBoxSecond;

  @NonNull
  public final CheckBox checkBoxThird;

  @NonNull
  public final TextInputEditText textFirst;

  @NonNull
  public final TextInputEditText textSecond;

  @NonNull
  public final Spinner spinner;

  /**
   * Located by id only; neither subclass writes any value to this label or to labelSecond.
   */
  @NonNull
  public final TextView labelFirst;

  @NonNull
  public final TextView labelSecond;

  @Bindable
  protected CustomLayerViewModel mViewModel;

  protected FormBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox checkBoxFirst, CheckBox checkBoxSecond, CheckBox checkBoxThird,
      TextInputEditText textFirst, TextInputEditText textSecond, Spinner spinner,
      TextView labelFirst, TextView labelSecond) {
    // _localFieldCount sets how many observable slots ViewDataBinding allocates; both subclasses
    // pass 1.
    super(_bindingComponent, _root, _localFieldCount);
    this.checkBoxFirst = checkBoxFirst;
    this.checkBoxSecond = checkBoxSecond;
    this.checkBoxThird = checkBoxThird;
    this.textFirst = textFirst;
    this.textSecond = textSecond;
    this.spinner = spinner;
    this.labelFirst = labelFirst;
    this.labelSecond = labelSecond;
  }

  /**
   * Implementations register the model for change notifications and schedule a rebind; null is
   * accepted and binds default values.
   */
  public abstract void setViewModel(@Nullable CustomLayerViewModel viewModel);

  @NonNull
  public static FormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the application-wide default DataBindingComponent, which is null unless one has been
    // set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // The cast throws ClassCastException if the binding inflated for R.layout.frag_add_tiled_online_layer_name is not a
    // FormBinding.
    return (FormBinding) ViewDataBinding.inflateInternal(inflater, R.layout.frag_add_tiled_online_layer_name, root, attachToRoot, component);
  }
}
