/*
 * Keeps the views of one form in two-way sync with a CustomLayerViewModel. executeBindings pushes
 * view model properties into the check boxes, text fields and spinner, and six
 * InverseBindingListener fields copy user edits back through the view model setters. The long bit
 * mask mDirtyFlags is the state shared between the change entry points and executeBindings.
 * setViewModel sets 0x1, onViewModelChange sets one bit per observed property and invalidateAll
 * sets 0x100, and executeBindings reads and clears the mask to pick which getters to call and
 * which views to update. The constructor ends with invalidateAll, so the first pass binds
 * everything and attaches the listeners.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.miberen.mapapp.R;

import wizard.CustomLayerViewModel;

public class FormAltBindingImpl extends FormBinding {
  /**
   * No included layouts are bound, so mapBindings receives null for them.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // These two views have no binding expressions and are found by resource id. The numbers are
    // their slots in the array mapBindings fills, matching bindings[7] and bindings[8] passed to
    // the super constructor below.
    sViewsWithIds.put(R.id.labelSecond, 7);
    sViewsWithIds.put(R.id.labelFirst, 8);
  }

  /**
   * Root view of the layout, taken from bindings[0] and used here only to reset its tag.
   */
  @NonNull
  private final LinearLayout rootLayout;

  // listeners
  private InverseBindingListener checkBoxFirstListener = new InverseBindingListener() {
    // Copies the checked state into setCachable on every toggle. The write is skipped while no
    // view model is set, so toggles made before setViewModel are not stored anywhere.
    @Override
    public void onChange() {
      // Inverse of mViewModel.cachable
      boolean cachable = checkBoxFirst.isChecked();
      // viewModel != null
      boolean viewModelJavaLangObjectNull = false;
      // viewModel
      CustomLayerViewModel viewModel = mViewModel;

      viewModelJavaLangObjectNull = (viewModel) != (null);
      if (viewModelJavaLangObjectNull) {

        viewModel.setCachable(cachable);
      }
    }
  };
  /**
   * Writes the checked state of checkBoxSecond back through setOverlay. Like the other five
   * listeners, it reads mViewModel at event time, so it follows whichever view model is current
   * without being reattached.
   */
  private InverseBindingListener checkBoxSecondListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of mViewModel.overlay
      boolean overlay = checkBoxSecond.isChecked();
      // viewModel != null
      boolean viewModelJavaLangObjectNull = false;
      // viewModel
      CustomLayerViewModel viewModel = mViewModel;

      viewModelJavaLangObjectNull = (viewModel) != (null);
      if (viewModelJavaLangObjectNull) {

        viewModel.setOverlay(overlay);
      }
    }
  };
  /**
   * Mirrors checkBoxThird into setTermsAccepted and drops the change while mViewModel is null.
   */
  private InverseBindingListener checkBoxThirdListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of mViewModel.termsAccepted
      boolean termsAccepted = checkBoxThird.isChecked();
      // viewModel != null
      boolean viewModelJavaLangObjectNull = false;
      // viewModel
      CustomLayerViewModel viewModel = mViewModel;

      viewModelJavaLangObjectNull = (viewModel) != (null);
      if (viewModelJavaLangObjectNull) {

        viewModel.setTermsAccepted(termsAccepted);
      }
    }
  };
  /**
   * Reads textFirst as a String through getTextString and passes it to setName on each text
   * change.
   */
  private InverseBindingListener textFirstListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of mViewModel.name
      String name = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textFirst);
      // viewModel != null
      boolean viewModelJavaLangObjectNull = false;
      // viewModel
      CustomLayerViewModel viewModel = mViewModel;

      viewModelJavaLangObjectNull = (viewModel) != (null);
      if (viewModelJavaLangObjectNull) {

        viewModel.setName(name);
      }
    }
  };
  /**
   * Same pattern for textSecond, feeding setLocalCacheName.
   */
  private InverseBindingListener textSecondListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of mViewModel.localCacheName
      String localCacheName = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(textSecond);
      // viewModel != null
      boolean viewModelJavaLangObjectNull = false;
      // viewModel
      CustomLayerViewModel viewModel = mViewModel;

      viewModelJavaLangObjectNull = (viewModel) != (null);
      if (viewModelJavaLangObjectNull) {

        viewModel.setLocalCacheName(localCacheName);
      }
    }
  };
  /**
   * Passes the spinner's selected position, unchanged, to setImgExtIndex.
   */
  private InverseBindingListener spinnerListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of mViewModel.imgExtIndex
      int imgExtIndex = spinner.getSelectedItemPosition();
      // viewModel != null
      boolean viewModelJavaLangObjectNull = false;
      // viewModel
      CustomLayerViewModel viewModel = mViewModel;

      viewModelJavaLangObjectNull = (viewModel) != (null);
      if (viewModelJavaLangObjectNull) {

        viewModel.setImgExtIndex(imgExtIndex);
      }
    }
  };
  /**
   * Dirty bits: 0x1 means the view model was replaced, 0x2 to 0x80 mean one observed property
   * each, and 0x100 means a full rebind. The mask starts at -1 (all bits set), and the constructor
   * replaces it with 0x100 through invalidateAll. Every access is guarded by synchronized(this).
   */
  private long mDirtyFlags = -1L;

  public FormAltBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings scans root and fills a 9-slot array, indices 0 to 8, which the private
    // constructor casts into typed views; a view of another type there throws ClassCastException.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }

  private FormAltBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // One observable slot, id 0, is reserved for the view model; setViewModel and onFieldChange
    // both rely on that id.
    super(bindingComponent, root, 1
        , (android.widget.CheckBox) bindings[2]
        , (android.widget.CheckBox) bindings[5]
        , (android.widget.CheckBox) bindings[6]
        , (com.google.android.material.textfield.TextInputEditText) bindings[1]
        , (com.google.android.material.textfield.TextInputEditText) bindings[3]
        , (android.widget.Spinner) bindings[4]
        , (android.widget.TextView) bindings[8]
        , (android.widget.TextView) bindings[7]
        );
    // Resets the tags these views carried in the layout to null once they have been located.
    this.checkBoxFirst.setTag(null);
    this.checkBoxSecond.setTag(null);
    this.checkBoxThird.setTag(null);
    this.textFirst.setTag(null);
    this.textSecond.setTag(null);
    this.rootLayout = (android.widget.LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.spinner.setTag(null);
    // Stores this binding on the root view so it can be looked up from that view later.
    setRootTag(root);
    // Marks everything dirty and schedules the first pass, which is also the pass that attaches
    // the six inverse listeners.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // This is an assignment, not an OR. 0x100 is in every mask tested in executeBindings, so it
      // alone forces all reads and view updates.
      mDirtyFlags = 0x100L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any set bit, including the initial -1, means executeBindings still has work to do.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only the viewModel variable is known. Any other id returns false and changes nothing, and a
    // value of the wrong type throws ClassCastException from the cast.
    if (R.id.viewModel == variableId) {
      setViewModel((CustomLayerViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable CustomLayerViewModel ViewModel) {
    // Moves the property-change registration on slot 0 from the old view model to the new one, or
    // drops it for null, before the field is replaced.
    updateRegistration(0, ViewModel);
    this.mViewModel = ViewModel;
    synchronized(this) {
      // Bit 0x1 is in every property mask, so a new view model rereads all properties on the next
      // pass.
      mDirtyFlags |= 0x1L;
    }
    // The binding is itself observable, so its own observers learn that the viewModel variable
    // changed.
    notifyPropertyChanged(R.id.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Only slot 0 is ever registered, so any other slot id returns false and triggers no rebind.
    switch (localFieldId) {
      case 0 :
        return onViewModelChange((CustomLayerViewModel) object, fieldId);
    }
    return false;
  }
  /**
   * Maps a property id to one dirty bit and returns true, so the binding schedules a rebind;
   * unlisted ids return false. Example: a notification with R.id.c sets 0x4, which of the masks
   * below only 0x105 contains. So only cachable is reread, and only checkBoxFirst and the enabled
   * state of textSecond change.
   */
  private boolean onViewModelChange(CustomLayerViewModel ViewModel, int fieldId) {
    // This id sets the same bit as replacing the view model, so it causes every property to be
    // reread.
    if (fieldId == R.id.checkBoxFirst) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == R.id.h) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    else if (fieldId == R.id.c) {
      synchronized(this) {
        mDirtyFlags |= 0x4L;
      }
      return true;
    }
    else if (fieldId == R.id.f) {
      synchronized(this) {
        mDirtyFlags |= 0x8L;
      }
      return true;
    }
    else if (fieldId == R.id.d) {
      synchronized(this) {
        mDirtyFlags |= 0x10L;
      }
      return true;
    }
    else if (fieldId == R.id.i) {
      synchronized(this) {
        mDirtyFlags |= 0x20L;
      }
      return true;
    }
    else if (fieldId == R.id.j) {
      synchronized(this) {
        mDirtyFlags |= 0x40L;
      }
      return true;
    }
    else if (fieldId == R.id.e) {
      synchronized(this) {
        mDirtyFlags |= 0x80L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // Flags are copied and cleared under the lock, so a change that arrives while views are being
    // updated sets fresh bits and schedules another pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Defaults apply when mViewModel is null: null text, unchecked boxes, spinner position 0, and
    // visibility 0, which equals View.VISIBLE.
    java.lang.String viewModelLocalCacheName = null;
    int viewModelTermsVisibility = 0;
    boolean viewModelCachable = false;
    java.lang.String viewModelName = null;
    boolean viewModelTermsAccepted = false;
    wizard.CustomLayerViewModel viewModel = mViewModel;
    int viewModelImgExtIndex = 0;
    boolean viewModelOverlay = false;

    // 0x1ff is the union of all nine bits; when none is set, no getter is called.
    if ((dirtyFlags & 0x1ffL) != 0) {


      // Each mask is 0x100 | 0x1 | one property bit. For overlay, 0x121 = 0x100 + 0x20 + 0x1.
      if ((dirtyFlags & 0x121L) != 0) {


        if (viewModel != null) {
          // read viewModel.overlay
          viewModelOverlay = viewModel.getOverlay();
        }
      }
      if ((dirtyFlags & 0x181L) != 0) {


        if (viewModel != null) {
          // read viewModel.termsVisibility
          viewModelTermsVisibility = viewModel.getTermsVisibility();
        }
      }
      if ((dirtyFlags & 0x141L) != 0) {


        if (viewModel != null) {
          // read viewModel.termsAccepted
          viewModelTermsAccepted = viewModel.isTermsAccepted();
        }
      }
      if ((dirtyFlags & 0x103L) != 0) {


        if (viewModel != null) {
          // read viewModel.name
          viewModelName = viewModel.getName();
        }
      }
      if ((dirtyFlags & 0x109L) != 0) {


        if (viewModel != null) {
          // read viewModel.localCacheName
          viewModelLocalCacheName = viewModel.getLocalCacheName();
        }
      }
      if ((dirtyFlags & 0x111L) != 0) {


        if (viewModel != null) {
          // read viewModel.imgExtIndex
          viewModelImgExtIndex = viewModel.getImgExtIndex();
        }
      }
      if ((dirtyFlags & 0x105L) != 0) {


        if (viewModel != null) {
          // read viewModel.cachable
          viewModelCachable = viewModel.getCachable();
        }
      }
    }
    // cachable drives two views: the check state of checkBoxFirst and whether textSecond is
    // enabled for input.
    if ((dirtyFlags & 0x105L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.checkBoxFirst, viewModelCachable);
      this.textSecond.setEnabled(viewModelCachable);
    }
    // Listeners are attached only on a full rebind, which happens in the constructor and on
    // invalidateAll. A later setViewModel does not reattach them and does not need to.
    if ((dirtyFlags & 0x100L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.checkBoxFirst, (null), checkBoxFirstListener);
      androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.checkBoxSecond, (null), checkBoxSecondListener);
      androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.checkBoxThird, (null), checkBoxThirdListener);
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textFirst, (null), (null), (null), textFirstListener);
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.textSecond, (null), (null), (null), textSecondListener);
      androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinner, (null), (null), spinnerListener);
    }
    if ((dirtyFlags & 0x121L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.checkBoxSecond, viewModelOverlay);
    }
    if ((dirtyFlags & 0x141L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.checkBoxThird, viewModelTermsAccepted);
    }
    // The value from getTermsVisibility goes straight to setVisibility as a View visibility value.
    if ((dirtyFlags & 0x181L) != 0) {

      this.checkBoxThird.setVisibility(viewModelTermsVisibility);
    }
    if ((dirtyFlags & 0x103L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textFirst, viewModelName);
    }
    if ((dirtyFlags & 0x109L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textSecond, viewModelLocalCacheName);
    }
    // The index from getImgExtIndex becomes the spinner's selected position as is.
    if ((dirtyFlags & 0x111L) != 0) {

      androidx.databinding.adapters.AdapterViewBindingAdapter.setSelectedItemPosition(this.spinner, viewModelImgExtIndex);
    }
  }
}
