/*
 * Stand-in for the JavaStruct library, which no package registry serves: packs a @StructClass
 * object's int @StructField fields, in their order, to bytes of the given byte order, and reads
 * them back from the front of an array.
 */
package struct;

import java.lang.reflect.Field;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Gathers annotated fields by reflection, sorted by order, and packs or reads each as four bytes;
 * a non-int field throws StructException here, while the real JavaStruct also packs other
 * primitives and arrays.
 */
public class JavaStruct {

    public static byte[] pack(Object object, ByteOrder order) throws StructException {
        List<Field> fields = fields(object);
        ByteBuffer buffer = ByteBuffer.allocate(fields.size() * Integer.BYTES).order(order);
        try {
            for (Field field : fields) {
                buffer.putInt(field.getInt(object));
            }
        } catch (IllegalAccessException e) {
            throw new StructException(e);
        }
        return buffer.array();
    }

    public static void unpack(Object object, byte[] data, ByteOrder order) throws StructException {
        List<Field> fields = fields(object);
        ByteBuffer buffer = ByteBuffer.wrap(data).order(order);
        try {
            for (Field field : fields) {
                field.setInt(object, buffer.getInt());
            }
        } catch (IllegalAccessException | BufferUnderflowException e) {
            throw new StructException(e);
        }
    }

    private static List<Field> fields(Object object) throws StructException {
        if (object == null || !object.getClass().isAnnotationPresent(StructClass.class)) {
            throw new StructException("not a @StructClass object: " + object);
        }
        List<Field> fields = new ArrayList<>();
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(StructField.class)) {
                if (field.getType() != int.class) {
                    throw new StructException("only int fields are packed: " + field);
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        fields.sort(Comparator.comparingInt(field -> field.getAnnotation(StructField.class).order()));
        return fields;
    }
}
