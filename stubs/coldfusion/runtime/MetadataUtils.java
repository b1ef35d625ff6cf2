package coldfusion.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ColdFusion's component metadata: reads the component file; IMPLEMENTS is what it declares.
 */
public class MetadataUtils {

    private static final Pattern IMPLEMENTS = Pattern.compile("implements\\s*=\\s*[\"']([^\"']*)[\"']",
            Pattern.CASE_INSENSITIVE);

    public static Object getComponentMetadata(File file, NeoPageContext pageContext, String name, boolean cache)
            throws IOException {
        AttributeCollection metadata = new AttributeCollection();
        metadata.put("NAME", name);
        Matcher m = IMPLEMENTS.matcher(Files.readString(file.toPath()));
        if (m.find()) {
            metadata.put("IMPLEMENTS", m.group(1));
        }
        return metadata;
    }
}
