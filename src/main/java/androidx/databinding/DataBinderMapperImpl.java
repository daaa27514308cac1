package androidx.databinding;

/**
 * The app's mapper of data-binding layouts, which DataBindingUtil loads by this name. The data
 * binding compiler writes it for each app; here it hands over to the app module's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.miberen.centralamerica.DataBinderMapperImpl());
  }
}
