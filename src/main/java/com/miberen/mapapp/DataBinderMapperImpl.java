/*
 * Chooses the generated binding object for the two tiled-online-layer fragment layouts.
 * layoutBindingIds turns a layout resource id into a small type number, and getDataBinder then
 * reads the root view's tag to pick the landscape or default variant of that type. LayoutNameMap
 * works the other way, from such a tag back to the layout id, and BrIdNameTable names the binding
 * variables by id. The tag strings in both places must agree exactly for the lookups to match.
 */
package com.miberen.mapapp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import binding.BaseListViewModel;
import binding.ElevationRepository;
import app.ui.binding.FormAltBindingImpl;
import app.ui.binding.FormBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Keys are layout resource ids and values are the type numbers 1 and 2 switched on in
     * getDataBinder; any other layout reads as 0.
     */
    private static final SparseIntArray layoutBindingIds = new SparseIntArray(2);

    static {
        layoutBindingIds.put(R.layout.frag_add_tiled_online_layer_name, 1);
        layoutBindingIds.put(R.layout.frag_add_tiled_online_layer_url, 2);
    }

    public DataBinderMapperImpl() {
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Only the base adapters mapper is a dependency here.
        ArrayList<DataBinderMapper> dependencies = new ArrayList<DataBinderMapper>(1);
        dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return dependencies;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Ids 0 to 12 are named; other ids give null.
        return BrIdNameTable.brNames.get(localId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Example: the url fragment layout gives 2. The tag
        // "layout-land/frag_add_tiled_online_layer_url_0" then returns a BaseListViewModel,
        // "layout/frag_add_tiled_online_layer_url_0" returns an ElevationRepository, and any other
        // tag throws IllegalArgumentException.
        int bindingType = layoutBindingIds.get(layoutId);
        if (bindingType > 0) {
            Object tag = view.getTag();
            // A bound layout without a tag is an error rather than a null result, because only the
            // tag tells the variants apart.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }

            // The landscape tag is tested first; a tag matching neither variant is rejected
            // instead of falling back to the default binding.
            if (bindingType == 1) {
                if ("layout-land/frag_add_tiled_online_layer_name_0".equals(tag)) {
                    return new FormAltBindingImpl(component, view);
                }

                if (!"layout/frag_add_tiled_online_layer_name_0".equals(tag)) {
                    throw new IllegalArgumentException("The tag for frag_add_tiled_online_layer_name is invalid. Received: " + tag);
                }

                return new FormBindingImpl(component, view);
            }

            if (bindingType == 2) {
                if ("layout-land/frag_add_tiled_online_layer_url_0".equals(tag)) {
                    return new BaseListViewModel(component, view);
                }

                if (!"layout/frag_add_tiled_online_layer_url_0".equals(tag)) {
                    throw new IllegalArgumentException("The tag for frag_add_tiled_online_layer_url is invalid. Received: " + tag);
                }

                return new ElevationRepository(component, view);
            }
        }

        // Reached for layouts not in the table, including those served by the dependency mapper.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int layoutId) {
        // Only the first view's tag is checked, and only for a bound layout; otherwise the result
        // is null.
        if (view != null && view.length != 0 && layoutBindingIds.get(layoutId) > 0 && view[0].getTag() == null) {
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
            // Unknown tags give 0, the same as a null tag.
            Integer mappedId = LayoutNameMap.layoutIdsByName.get(tag);
            if (mappedId != null) {
                layoutId = mappedId;
            }

            return layoutId;
        }
    }

    private static class LayoutNameMap {
        static final HashMap<String, Integer> layoutIdsByName = new HashMap<>(4);

        static {
            // Each layout id is stored under both its landscape and default tag, giving four
            // entries for two layouts.
            int layoutId = R.layout.frag_add_tiled_online_layer_name;
            layoutIdsByName.put("layout-land/frag_add_tiled_online_layer_name_0", layoutId);
            layoutIdsByName.put("layout/frag_add_tiled_online_layer_name_0", layoutId);
            layoutId = R.layout.frag_add_tiled_online_layer_url;
            layoutIdsByName.put("layout-land/frag_add_tiled_online_layer_url_0", layoutId);
            layoutIdsByName.put("layout/frag_add_tiled_online_layer_url_0", layoutId);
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
}
