/*
 * Stand-in for the vector "child finder" library, which the registries here do not serve: reads
 * the named paths of a vector drawable and draws them on an ImageView, each in its own fillColor.
 */
package vector;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class VectorPathFinder {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final List<VectorPath> paths = new ArrayList<>();
    private float viewportWidth;
    private float viewportHeight;

    public VectorPathFinder(Context context, int drawableRes, ImageView imageView) {
        try (XmlResourceParser parser = context.getResources().getXml(drawableRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                if ("vector".equals(parser.getName())) {
                    viewportWidth = parser.getAttributeFloatValue(ANDROID, "viewportWidth", 1);
                    viewportHeight = parser.getAttributeFloatValue(ANDROID, "viewportHeight", 1);
                } else if ("path".equals(parser.getName())) {
                    // Only android:name, pathData and fillColor are read in this stub, so strokes,
                    // fillAlpha, fillType and group transforms are dropped when it draws, unlike
                    // the library, which draws the whole vector drawable with them.
                    paths.add(new VectorPath(parser.getAttributeValue(ANDROID, "name"),
                            PathParser.createPathFromPathData(parser.getAttributeValue(ANDROID, "pathData")),
                            parser.getAttributeIntValue(ANDROID, "fillColor", Color.BLACK)));
                }
            }
        } catch (Exception e) {
            throw new Resources.NotFoundException("Cannot read vector drawable " + drawableRes);
        }
        Drawable source = ContextCompat.getDrawable(context, drawableRes);
        imageView.setImageDrawable(new PathsDrawable(source.getIntrinsicWidth(), source.getIntrinsicHeight()));
    }

    /**
     * Returns the path with that android:name, or null.
     */
    public VectorPath findPathByName(String name) {
        for (VectorPath path : paths) {
            if (name.equals(path.name))
                return path;
        }
        return null;
    }

    public static final class VectorPath {
        public final String name;
        public final Path path;
        public int fillColor;

        VectorPath(String name, Path path, int fillColor) {
            this.name = name;
            this.path = path;
            this.fillColor = fillColor;
        }
    }

    private final class PathsDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int width;
        private final int height;
        private int alpha = 255;

        PathsDrawable(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / viewportWidth, getBounds().height() / viewportHeight);
            for (VectorPath path : paths) {
                paint.setColor(path.fillColor);
                paint.setAlpha(Color.alpha(path.fillColor) * alpha / 255);
                canvas.drawPath(path.path, paint);
            }
            canvas.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
