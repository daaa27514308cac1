/*
 * Declares the typed views of a second form layout, which includes a fragment container, a card
 * and a segmented seek bar with its touch indicator, together with the bindable view model
 * reference. It also provides the static inflate entry points for that layout. A concrete subclass
 * passes in the resolved views once through the protected constructor and keeps mViewModel current
 * through setViewModel.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.miberen.mapapp.R;
import com.miberen.mapapp.view.SegmentsSeekbar;
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView;
import com.google.android.material.textfield.TextInputEditText;

import wizard.CustomLayerViewModel;

/**
 * Base binding for R.layout.frag_add_tiled_online_layer_url, holding each view as a final non-null field set once in
 * the constructor. Unlike FormBinding, it exposes the root LinearLayout publicly.
 */
public abstract class SeekbarFormBinding extends ViewDataBinding {
  @NonNull
  public final TextInputEditText textFirst;

  @NonNull
  public final TextInputEditText textSecond;

  @NonNull
  public final CardView cardContainer;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  /**
   * The seek bar and its indicator are typed fields here, with no binding logic attached to them
   * in this class.
   */
  @NonNull
  public final SegmentsSeekbar seekbar;

  @NonNull
  public final SegmentsSeekbarTouchIndicatorView seekbarIndicator;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final TextView label;

  @NonNull
  public final LinearLayout rootLayout;

  @Bindable
  protected CustomLayerViewModel mViewModel;

  protected SeekbarFormBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextInputEditText textFirst, TextInputEditText textSecond, CardView cardContainer,
      FragmentContainerView fragmentContainer, SegmentsSeekbar seekbar,
      SegmentsSeekbarTouchIndicatorView seekbarIndicator, Spinner spinner, TextView label,
      LinearLayout rootLayout) {
    // _localFieldCount sets how many observable slots ViewDataBinding allocates for this binding.
    super(_bindingComponent, _root, _localFieldCount);
    this.textFirst = textFirst;
    this.textSecond = textSecond;
    this.cardContainer = cardContainer;
    this.fragmentContainer = fragmentContainer;
    this.seekbar = seekbar;
    this.seekbarIndicator = seekbarIndicator;
    this.spinner = spinner;
    this.label = label;
    // The root LinearLayout is kept as a public field, so callers can reach it without a cast.
    this.rootLayout = rootLayout;
  }

  /**
   * Implementations are expected to accept null, which leaves the views with default values.
   */
  public abstract void setViewModel(@Nullable CustomLayerViewModel viewModel);

  @NonNull
  public static SeekbarFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default DataBindingComponent, which is null unless one has been set for the
    // application.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SeekbarFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The cast throws ClassCastException if the binding inflated for R.layout.frag_add_tiled_online_layer_url is not
    // a SeekbarFormBinding.
    return (SeekbarFormBinding) ViewDataBinding.inflateInternal(inflater, R.layout.frag_add_tiled_online_layer_url, root, attachToRoot, component);
  }
}
