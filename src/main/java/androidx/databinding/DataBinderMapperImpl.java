package androidx.databinding;

import com.media.zatashima.studio.TrimmerDataBinderMapper;

/**
 * The app's binder mapper, as the data binding compiler generates it; DataBindingUtil loads it by
 * this name. It merges the app's own mapper, which binds activity_trimmer.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new TrimmerDataBinderMapper());
    }
}
