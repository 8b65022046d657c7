/*
 * Turns a list of BaseStringMaps into objects of a given class, each wrapping one map, and builds
 * a reversed copy of a list.
 */
package belnorix.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ListUtil {

    public static List bsmToObject(Class clazz, List<BaseStringMap> objs) throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        List l = new ArrayList();
        // clazz needs a public no-argument constructor and must produce BaseStringMapObject
        // instances, or the cast below throws ClassCastException.
        Constructor c = clazz.getConstructor();

        for (int x = 0; x < objs.size(); x++) {
            BaseStringMap bsm = objs.get(x);
            BaseStringMapObject o = (BaseStringMapObject) c.newInstance();
            o.setBaseStringMap(bsm);
            l.add(o);
        }

        return l;
    }

    @SuppressWarnings("unchecked")
    public static List reverse(List l) {
        @SuppressWarnings("rawtypes")
        List r = new ArrayList();
        // A new list is filled from the back, so the list passed in stays unchanged.
        for (int x = l.size() - 1; x >= 0; x--) {
            r.add(l.get(x));
        }
        return r;
    }
}
