/*
 * Binds the URL page's views to a CustomLayerViewModel in both directions. setViewModel registers
 * the model as observed field 0 and marks it dirty, and onFieldChange marks it dirty again on any
 * property change. executeBindings then copies the base URL, the URL suffix and the scheme index
 * into the two text fields and the spinner. On a full rebind it also attaches the three inverse
 * listeners, which write user edits back into the model. The dirty flags are read and changed only
 * under the object's lock.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.miberen.mapapp.R;

import app.ui.binding.SeekbarFormBinding;
import wizard.CustomLayerViewModel;

/**
 * Binding of the tile-server URL page (layout frag_add_tiled_online_layer_url): the base URL, the
 * URL suffix and the tiling scheme are bound both ways to the CustomLayerViewModel; the preview
 * card, map fragment, zoom seekbar and label are looked up by id.
 */
public class ElevationRepository extends SeekbarFormBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Maps view ids to their slots in the bindings array; the slots not listed here, 0 to 3, hold
   * the root layout and the three bound views.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.label, 4);
    sViewsWithIds.put(R.id.ll_mapview, 5);
    sViewsWithIds.put(R.id.frag_map_preview, 6);
    sViewsWithIds.put(R.id.sbZoomLlevel, 7);
    sViewsWithIds.put(R.id.sbZoomLlevelTouchIndicator, 8);
  }

  /**
   * Each inverse listener runs on a user edit and passes the view's current value to the model;
   * while no model is set, the edit is not stored.
   */
  private final InverseBindingListener textFirstListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      CustomLayerViewModel viewModel = mViewModel;
      if (viewModel != null) {
        viewModel.setBaseUrl(androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textFirst));
      }
    }
  };
  private final InverseBindingListener textSecondListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      CustomLayerViewModel viewModel = mViewModel;
      if (viewModel != null) {
        viewModel.setUrlSuffix(androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textSecond));
      }
    }
  };
  private final InverseBindingListener spinnerListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      CustomLayerViewModel viewModel = mViewModel;
      if (viewModel != null) {
        viewModel.setSchemeIndex(spinner.getSelectedItemPosition());
      }
    }
  };

  /** 0x1: a new view model; 0x2: full rebind, which also attaches the listeners. */
  private long mDirtyFlags = -1L;

  public ElevationRepository(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Nine view slots: the root, two text fields, the spinner, and the five views looked up by id.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }

  private ElevationRepository(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 1 is the number of observed fields, here only the view model.
    super(bindingComponent, root, 1
        , (com.google.android.material.textfield.TextInputEditText) bindings[1]
        , (com.google.android.material.textfield.TextInputEditText) bindings[2]
        , (androidx.cardview.widget.CardView) bindings[5]
        , (androidx.fragment.app.FragmentContainerView) bindings[6]
        , (com.miberen.mapapp.view.SegmentsSeekbar) bindings[7]
        , (com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView) bindings[8]
        , (android.widget.Spinner) bindings[3]
        , (android.widget.TextView) bindings[4]
        , (LinearLayout) bindings[0]
        );
    this.textFirst.setTag(null);
    this.textSecond.setTag(null);
    this.spinner.setTag(null);
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Schedules the first full bind, which is also when the listeners get attached.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // This assigns rather than adds, which drops a pending 0x1; the full rebind refreshes the
      // views anyway.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      // The initial -1 has all bits set, so bindings count as pending until the first
      // executeBindings.
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    if (R.id.viewModel == variableId) {
      setViewModel((CustomLayerViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(@Nullable CustomLayerViewModel viewModel) {
    // Moves the observation to the new model, so changes to an old model no longer mark this
    // binding dirty.
    updateRegistration(0, viewModel);
    this.mViewModel = viewModel;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(R.id.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Any change of the observed view model refreshes the bound views.
    if (localFieldId == 0) {
      synchronized (this) {
        mDirtyFlags |= 0x1L;
      }
      // Returning true asks ViewDataBinding to schedule a rebind.
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      // Because the flags are taken and cleared under the lock, changes made during the bind set
      // fresh flags for the next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    CustomLayerViewModel viewModel = mViewModel;
    // Either flag refreshes the three views from the model; with no model, the views keep their
    // current contents.
    if ((dirtyFlags & 0x3L) != 0 && viewModel != null) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textFirst, viewModel.getBaseUrl());
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textSecond, viewModel.getUrlSuffix());
      androidx.databinding.adapters.AdapterViewBindingAdapter.setSelectedItemPosition(this.spinner, viewModel.getSchemeIndex());
    }
    // Listeners are attached only on a full rebind, that is after construction or after
    // invalidateAll, and not on each model change.
    if ((dirtyFlags & 0x2L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textFirst, null, null, null, textFirstListener);
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textSecond, null, null, null, textSecondListener);
      androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinner, null, null, spinnerListener);
    }
  }
}
