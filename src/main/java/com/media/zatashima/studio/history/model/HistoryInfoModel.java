/*
 * Builds the binary ObjectBox schema for the single HistoryInfo entity and wraps it in a
 * BoxStoreBuilder. buildModelBytes sets the model-wide last ids, then defineEntity declares each
 * property with its type, id, uid and flags. createBoxStoreBuilder pairs those bytes with
 * HistoryInfoEntity.__INSTANCE, so the property ids here have to stay equal to the ones in
 * HistoryInfoEntity and HistoryInfoCursor.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public class HistoryInfoModel {


    /**
     * Both the schema bytes and the entity info must be registered, or the store cannot map
     * HistoryInfo objects to the stored entity.
     */
    public static BoxStoreBuilder createBoxStoreBuilder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(buildModelBytes());
        builder.entity(HistoryInfoEntity.__INSTANCE);
        return builder;
    }

    /**
     * Declares one entity and closes it with entityDone. The property order here follows the
     * Property order in HistoryInfoEntity.
     */
    private static void defineEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder eb = modelBuilder.entity("HistoryInfo");
        // The property ids declared below go up to 78, below the last property id of 109 set here.
        eb.id(1, 7809318406979106203L).lastPropertyId(109, 6800779482622853709L);
        eb.flags(1);
        // PropertyFlags.ID makes index the key column, matching the true flag on
        // HistoryInfoEntity.indexProperty.
        eb.property("index", PropertyType.Long).id(21, 1913728641409704182L)
                .flags(PropertyFlags.ID);
        // Every int and float field is marked NOT_NULL, as their Java fields are primitives that
        // always have a value.
        eb.property("type", PropertyType.Int).id(22, 4948877386002390797L)
                .flags(PropertyFlags.NOT_NULL);
        // The four String properties have no flags, which lets a null string be left out of the
        // record.
        eb.property("manageStr", PropertyType.String).id(59, 2120001152636785572L);
        eb.property("degree", PropertyType.Float).id(2, 7859776559435618561L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("cropTop", PropertyType.Float).id(3, 5582684063625824579L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("cropRight", PropertyType.Float).id(4, 8973362146578817339L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("cropBottom", PropertyType.Float).id(5, 2905713979037008612L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("cropLeft", PropertyType.Float).id(6, 8095668044031147003L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("isFlipH", PropertyType.Int).id(70, 3533034457281498792L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("isFlipV", PropertyType.Int).id(71, 3922293281136246459L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("brightness", PropertyType.Int).id(7, 3340095595265992808L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("contrast", PropertyType.Int).id(8, 8775335322123545964L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("exposure", PropertyType.Int).id(9, 1235475874162435088L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("hue", PropertyType.Int).id(10, 6997619388817015655L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("saturation", PropertyType.Int).id(11, 876040504755663141L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("whiteBalance", PropertyType.Int).id(12, 4824600955359835736L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("direction", PropertyType.Int).id(13, 6505381487903239373L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("effectId", PropertyType.Int).id(14, 3402341400488245014L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("effectStart", PropertyType.Int).id(23, 3321811382830569044L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("effectEnd", PropertyType.Int).id(24, 3023678576737076848L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("frameId", PropertyType.Int).id(15, 5955976098477597376L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("frameStart", PropertyType.Int).id(25, 7626141077767043283L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("frameEnd", PropertyType.Int).id(26, 7601774272660053625L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("speed", PropertyType.Int).id(16, 5341340319793590548L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("trimStart", PropertyType.Int).id(17, 487659880135701044L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("trimEnd", PropertyType.Int).id(18, 5885815325548083583L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("drawingStr", PropertyType.String).id(67, 289894562255542542L);
        eb.property("drawingStart", PropertyType.Int).id(28, 75674037904426476L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("drawingEnd", PropertyType.Int).id(29, 4000783277519808381L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("eraserStr", PropertyType.String).id(68, 2410172957516967675L);
        eb.property("eraserStart", PropertyType.Int).id(31, 2045166059966214558L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("eraserEnd", PropertyType.Int).id(32, 1812509634968995422L)
                .flags(PropertyFlags.NOT_NULL);
        eb.property("stickerStr", PropertyType.String).id(78, 5101101474948935884L);
        eb.entityDone();
    }

    /**
     * The model-wide last ids are set before the entity is defined, and build then returns the
     * finished bytes.
     */
    private static byte[] buildModelBytes() {
        ModelBuilder modelBuilder = new ModelBuilder();

        // Repeats the entity's own id and uid from defineEntity, as this is the only entity.
        modelBuilder.lastEntityId(1, 7809318406979106203L);
        // Zero ids are passed here because the entity declares no index and no relation.
        modelBuilder.lastIndexId(0, 0);
        modelBuilder.lastRelationId(0, 0);
        defineEntity(modelBuilder);
        return modelBuilder.build();
    }

}
