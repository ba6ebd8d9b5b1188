/*
 * Maps annotation type names to renderers through a table filled once at class load. Lookups for
 * types not in the table get fallbackRenderer.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class AnnotationRendererRegistry {

    public static final AnnotationRenderer fallbackRenderer = new ArrowRenderer(true);
    private static final Map<String, AnnotationRenderer> renderersByType = new HashMap<String, AnnotationRenderer>(100);

    static {
        renderersByType.put("helix", new HelixRenderer());
        renderersByType.put("strand", new StrandRenderer());
        renderersByType.put("turn", new TurnRenderer());
        renderersByType.put("coil", new CoilRenderer());

        // A single ArrowRenderer instance is shared by the three primer and probe types.
        ArrowRenderer arrowRenderer = new ArrowRenderer(false);
        renderersByType.put("primer_bind", arrowRenderer);
        renderersByType.put("primer_bind_reverse", arrowRenderer);
        renderersByType.put("DNA probe bind", arrowRenderer);

        renderersByType.put("restriction site", new RestrictionSiteRenderer());

        renderersByType.put("Excluded Region", new ExcludedRegionRenderer());
    }

    /**
     * Lookup is an exact, case-sensitive key match; a null or unknown type returns
     * fallbackRenderer.
     */
    public static AnnotationRenderer rendererFor(String type) {
        AnnotationRenderer renderer = renderersByType.get(type);
        if(renderer != null) {
            return renderer;
        }
        return fallbackRenderer;
    }

}
