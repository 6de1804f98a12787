/*
 * Scales a source size by the smaller of the two bounds-to-source ratios, so it fits inside the
 * bounds with its aspect ratio kept; a non-positive source size returns the bounds unchanged.
 */
package io.github.dravelia.floating;

final class AspectFit {
    record Size(float width, float height) {}

    static Size fit(float boundsWidth, float boundsHeight, int sourceWidth, int sourceHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return new Size(boundsWidth, boundsHeight);
        }

        double factor = Math.min(boundsWidth / sourceWidth, boundsHeight / sourceHeight);
        return new Size((float)(sourceWidth * factor), (float)(sourceHeight * factor));
    }
}
