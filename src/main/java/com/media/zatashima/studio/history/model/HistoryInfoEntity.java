/*
 * Describes the HistoryInfo entity to ObjectBox: its name, class, the 33 Property descriptors, its
 * id property, how to read an id and how to build cursors. The Property ids must equal the ids
 * HistoryInfoModel declares, since HistoryInfoCursor writes fields under those ids and queries
 * select properties by them. __INSTANCE is declared ahead of every Property field, so the static
 * initialisers that pass it run after it is set. The getters return shared static objects, so
 * every caller sees the same arrays and singletons.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Entity info and properties for entity "HistoryInfo".
 */
public final class HistoryInfoEntity implements EntityInfo<HistoryInfo> {

    /**
     * Returned by getEntityClass.
     */
    public static final Class<HistoryInfo> __ENTITY_CLASS = HistoryInfo.class;

    /**
     * Used by getCursorFactory; each created cursor gets the transaction and native handle it is
     * built for.
     */
    public static final CursorFactory<HistoryInfo> __CURSOR_FACTORY = new HistoryInfoCursor.Factory();

    /**
     * Reads HistoryInfo.index. It is shared with HistoryInfoCursor.getId so both give the same id.
     */
    @Internal
    static final HistoryInfoIdGetter __ID_GETTER = new HistoryInfoIdGetter();

    /**
     * Must stay above the Property fields, because Java runs static initialisers in order and each
     * Property is built with this instance.
     */
    public final static HistoryInfoEntity __INSTANCE = new HistoryInfoEntity();

    /**
     * The second argument is the position in __ALL_PROPERTIES and the third is the schema id (21
     * here, as in the model). The true flag makes index the id property, and "index" is its stored
     * name.
     */
    public final static Property<HistoryInfo> indexProperty = new Property<>(__INSTANCE, 0, 21, long.class, "index", true, "index");

    public final static Property<HistoryInfo> typeProperty = new Property<>(__INSTANCE, 1, 22, int.class, "type");

    public final static Property<HistoryInfo> manageStrProperty = new Property<>(__INSTANCE, 2, 59, String.class, "manageStr");

    /**
     * The position and the schema id differ here (3 and 2), so code that looks up a property by id
     * must not use its array position.
     */
    public final static Property<HistoryInfo> degreeProperty = new Property<>(__INSTANCE, 3, 2, float.class, "degree");

    public final static Property<HistoryInfo> cropTopProperty = new Property<>(__INSTANCE, 4, 3, float.class, "cropTop");

    public final static Property<HistoryInfo> cropRightProperty = new Property<>(__INSTANCE, 5, 4, float.class, "cropRight");

    public final static Property<HistoryInfo> cropBottomProperty = new Property<>(__INSTANCE, 6, 5, float.class, "cropBottom");

    public final static Property<HistoryInfo> cropLeftProperty = new Property<>(__INSTANCE, 7, 6, float.class, "cropLeft");

    /**
     * isFlipH and isFlipV are stored as int, and the model likewise declares them Int.
     */
    public final static Property<HistoryInfo> isFlipHProperty = new Property<>(__INSTANCE, 8, 70, int.class, "isFlipH");

    public final static Property<HistoryInfo> isFlipVProperty = new Property<>(__INSTANCE, 9, 71, int.class, "isFlipV");

    public final static Property<HistoryInfo> brightnessProperty = new Property<>(__INSTANCE, 10, 7, int.class, "brightness");

    public final static Property<HistoryInfo> contrastProperty = new Property<>(__INSTANCE, 11, 8, int.class, "contrast");

    public final static Property<HistoryInfo> exposureProperty = new Property<>(__INSTANCE, 12, 9, int.class, "exposure");

    public final static Property<HistoryInfo> hueProperty = new Property<>(__INSTANCE, 13, 10, int.class, "hue");

    public final static Property<HistoryInfo> saturationProperty = new Property<>(__INSTANCE, 14, 11, int.class, "saturation");

    public final static Property<HistoryInfo> whiteBalanceProperty = new Property<>(__INSTANCE, 15, 12, int.class, "whiteBalance");

    public final static Property<HistoryInfo> directionProperty = new Property<>(__INSTANCE, 16, 13, int.class, "direction");

    public final static Property<HistoryInfo> effectIdProperty = new Property<>(__INSTANCE, 17, 14, int.class, "effectId");

    public final static Property<HistoryInfo> effectStartProperty = new Property<>(__INSTANCE, 18, 23, int.class, "effectStart");

    public final static Property<HistoryInfo> effectEndProperty = new Property<>(__INSTANCE, 19, 24, int.class, "effectEnd");

    public final static Property<HistoryInfo> frameIdProperty = new Property<>(__INSTANCE, 20, 15, int.class, "frameId");

    public final static Property<HistoryInfo> frameStartProperty = new Property<>(__INSTANCE, 21, 25, int.class, "frameStart");

    public final static Property<HistoryInfo> frameEndProperty = new Property<>(__INSTANCE, 22, 26, int.class, "frameEnd");

    public final static Property<HistoryInfo> speedProperty = new Property<>(__INSTANCE, 23, 16, int.class, "speed");

    public final static Property<HistoryInfo> trimStartProperty = new Property<>(__INSTANCE, 24, 17, int.class, "trimStart");

    public final static Property<HistoryInfo> trimEndProperty = new Property<>(__INSTANCE, 25, 18, int.class, "trimEnd");

    /**
     * String properties such as this one have no NOT_NULL flag in the model, which is why the
     * cursor can leave them out when null.
     */
    public final static Property<HistoryInfo> drawingStrProperty = new Property<>(__INSTANCE, 26, 67, String.class, "drawingStr");

    public final static Property<HistoryInfo> drawingStartProperty = new Property<>(__INSTANCE, 27, 28, int.class, "drawingStart");

    public final static Property<HistoryInfo> drawingEndProperty = new Property<>(__INSTANCE, 28, 29, int.class, "drawingEnd");

    public final static Property<HistoryInfo> eraserStrProperty = new Property<>(__INSTANCE, 29, 68, String.class, "eraserStr");

    public final static Property<HistoryInfo> eraserStartProperty = new Property<>(__INSTANCE, 30, 31, int.class, "eraserStart");

    public final static Property<HistoryInfo> eraserEndProperty = new Property<>(__INSTANCE, 31, 32, int.class, "eraserEnd");

    public final static Property<HistoryInfo> stickerStrProperty = new Property<>(__INSTANCE, 32, 78, String.class, "stickerStr");

    @SuppressWarnings("unchecked")
    public final static Property<HistoryInfo>[] __ALL_PROPERTIES = new Property[]{
            indexProperty,
            typeProperty,
            manageStrProperty,
            degreeProperty,
            cropTopProperty,
            cropRightProperty,
            cropBottomProperty,
            cropLeftProperty,
            isFlipHProperty,
            isFlipVProperty,
            brightnessProperty,
            contrastProperty,
            exposureProperty,
            hueProperty,
            saturationProperty,
            whiteBalanceProperty,
            directionProperty,
            effectIdProperty,
            effectStartProperty,
            effectEndProperty,
            frameIdProperty,
            frameStartProperty,
            frameEndProperty,
            speedProperty,
            trimStartProperty,
            trimEndProperty,
            drawingStrProperty,
            drawingStartProperty,
            drawingEndProperty,
            eraserStrProperty,
            eraserStartProperty,
            eraserEndProperty,
            stickerStrProperty
    };

    /**
     * Returned by getIdProperty. It must be the Property created with the id flag set to true.
     */
    public final static Property<HistoryInfo> __ID_PROPERTY = indexProperty;

    @Override
    public String getEntityName() {
        // Must match the name HistoryInfoModel passes to modelBuilder.entity.
        return "HistoryInfo";
    }

    @Override
    public int getEntityId() {
        // Must equal the entity id given to eb.id in HistoryInfoModel, which is 1.
        return 1;
    }

    @Override
    public Class<HistoryInfo> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        // The stored name is the same as the entity name.
        return "HistoryInfo";
    }

    @Override
    public Property<HistoryInfo>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<HistoryInfo> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<HistoryInfo> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<HistoryInfo> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class HistoryInfoIdGetter implements IdGetter<HistoryInfo> {
        @Override
        public long getId(HistoryInfo object) {
            return object.index;
        }
    }

}
