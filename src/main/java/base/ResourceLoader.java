package base;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceLoader {

    /**
     * Reads a UTF-8 text resource, passing over its first skip bytes (the length that writeUTF puts first).
     */
    public static String getUTFstring(String path, int skip) throws Exception {
        InputStream is = ResourceLoader.class.getResourceAsStream(path);
        try {
            is.skip(skip);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                bytes.write(b);
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            is.close();
        }
    }
}
