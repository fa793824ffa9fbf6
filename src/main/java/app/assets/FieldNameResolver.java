/*
 * Turns a reflected field into a name string; implementations choose the rule.
 */
package app.assets;

import java.lang.reflect.Field;

public interface FieldNameResolver {
    public String resolveName(Field field);
}
