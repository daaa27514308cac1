/*
 * Maps data-binding ids for this module, which has no layouts of its own. Both lookup tables are
 * empty, so every binder request yields null and every tag maps to layout id 0. Its
 * binding-variable names match the table in the mapapp mapper. collectDependencies hands back the
 * base adapters mapper and the mapapp mapper, so lookups for their layouts can be answered there.
 */
package com.miberen.centralamerica;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Empty table; SparseIntArray.get returns 0 for a missing key, and the binder methods treat 0
     * as a layout not bound here.
     */
    private static final SparseIntArray layoutBindingIds = new SparseIntArray(0);

    public DataBinderMapperImpl() {
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Builds a new list on each call, holding fresh instances of both dependency mappers.
        ArrayList<DataBinderMapper> dependencies = new ArrayList<DataBinderMapper>(2);
        dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        dependencies.add(new com.miberen.mapapp.DataBinderMapperImpl());
        return dependencies;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Ids 0 to 12 are named below; any other id gets null from SparseArray.get.
        return BrIdNameTable.brNames.get(localId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int viewId) {
        // The parameter is overwritten with the binding type. With the empty table that type is
        // always 0, so the tag check is skipped and null is returned.
        if ((viewId = layoutBindingIds.get(viewId)) > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }

        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int viewId) {
        // Only the first view's tag is checked, and only for a bound layout; null or empty arrays
        // fall through to null.
        if (views != null && views.length != 0 && layoutBindingIds.get(viewId) > 0 && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        } else {
            return null;
        }
    }

    @Override
    public int getLayoutId(String tag) {
        int layoutId = 0;
        if (tag == null) {
            return 0;
        } else {
            // The map is empty, so any non-null tag also gives 0.
            Integer mappedId = LayoutNameMap.layoutIdsByName.get(tag);
            if (mappedId != null) {
                layoutId = mappedId;
            }

            return layoutId;
        }
    }

    private static class BrIdNameTable {
        static final SparseArray<String> brNames = new SparseArray<>(13);

        static {
            brNames.put(0, "_all");
            brNames.put(1, "baseUrl");
            brNames.put(2, "cachable");
            brNames.put(3, "imgExtensionIndex");
            brNames.put(4, "layerHasServiceLicenseAgreementVisibility");
            brNames.put(5, "localCacheName");
            brNames.put(6, "model");
            brNames.put(7, "name");
            brNames.put(8, "overlay");
            brNames.put(9, "serviceLicenseAgreementRead");
            brNames.put(10, "termsOfUseText");
            brNames.put(11, "urlSchemeIndex");
            brNames.put(12, "urlSuffix");
        }
    }

    private static class LayoutNameMap {
        static final HashMap<String, Integer> layoutIdsByName = new HashMap<>(0);
    }

}
