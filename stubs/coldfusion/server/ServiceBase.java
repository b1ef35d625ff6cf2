package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for ColdFusion's service base: start() loads, and the store is readable XML (XMLEncoder)
 * of plain copies; maps come back as ConfigMap, lists as Vector.
 */
public abstract class ServiceBase {

    public void start() throws ServiceException {
        load();
    }

    public void stop() throws ServiceException {
    }

    public abstract void load();

    protected Object deserialize(File file) throws IOException {
        try (InputStream in = new FileInputStream(file); XMLDecoder decoder = new XMLDecoder(in)) {
            return fromPlain(decoder.readObject());
        }
    }

    protected void serialize(Object object, File file, boolean broadcast) {
        try (OutputStream out = new FileOutputStream(file); XMLEncoder encoder = new XMLEncoder(out)) {
            encoder.writeObject(toPlain(object));
        } catch (IOException e) {
            throw new RuntimeServiceImpl.FileNotFoundException(file + ": " + e.getMessage());
        }
    }

    private static Object toPlain(Object o) {
        if (o instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> map.put(k, toPlain(v)));
            return map;
        }
        if (o instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) o).forEach(v -> list.add(toPlain(v)));
            return list;
        }
        return o;
    }

    private static Object fromPlain(Object o) {
        if (o instanceof Map) {
            ConfigMap map = new ConfigMap();
            ((Map<?, ?>) o).forEach((k, v) -> map.put((String) k, fromPlain(v)));
            return map;
        }
        if (o instanceof List) {
            Vector<Object> list = new Vector<>();
            ((List<?>) o).forEach(v -> list.add(fromPlain(v)));
            return list;
        }
        return o;
    }
}
