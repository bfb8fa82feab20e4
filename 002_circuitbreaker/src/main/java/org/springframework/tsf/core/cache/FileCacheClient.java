package org.springframework.tsf.core.cache;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * Saves objects as JSON files and reads them back.
 */
public class FileCacheClient {

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Writes the object as JSON, making the parent folders first.
     *
     * @param override when false, a file that exists already is left as it is
     */
    public void saveCache(String path, Object cache, boolean override) throws IOException {
        File file = new File(path);
        if (file.exists() && !override) {
            return;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can not create folder " + parent);
        }
        mapper.writeValue(file, cache);
    }

    /**
     * @return the object read from the file, or null when there is no file
     */
    public Object loadCacheJson(String path, Class<?> type) throws IOException {
        File file = new File(path);
        return file.isFile() ? mapper.readValue(file, type) : null;
    }
}
