package io.lorlato.api;

/**
 * Which files the engine reviews: Java sources, and MyBatis mapper XML files (SQL lives there).
 */
public final class ReviewableFiles {

    /** How far into an XML file the mapper element is looked for. */
    private static final int XML_PROBE = 4096;

    private ReviewableFiles() {
    }

    /** Whether a file may be reviewable, judged by its name alone. */
    public static boolean isCandidate(String path) {
        return path.endsWith(".java") || path.endsWith(".xml");
    }

    /** Whether a file is reviewable by name and content; XML files only when they are mappers. */
    public static boolean isReviewable(String path, CharSequence text) {
        if (path.endsWith(".java")) {
            return true;
        }
        return path.endsWith(".xml") && text != null
            && text.subSequence(0, Math.min(text.length(), XML_PROBE)).toString().contains("<mapper");
    }
}
