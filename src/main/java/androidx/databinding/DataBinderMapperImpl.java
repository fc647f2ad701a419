package androidx.databinding;

/**
 * The merged mapper that DataBindingUtil loads, written here as the data-binding compiler would.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new org.un.mobile.news.DataBinderMapperImpl());
    }
}
