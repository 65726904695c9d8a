/*
 * Chooses where to cut a 9:16 portrait window out of a wider clip by grabbing frames with
 * MediaMetadataRetriever and running the platform FaceDetector on downscaled copies.
 * findBestPortraitCrop samples five points and returns one fixed window built around the
 * highest-scoring face. buildPortraitFollowPlan samples at a regular step and returns back-to-back
 * time segments whose window follows a face, with smoothing, a dead zone, a speed cap and a slow
 * drift back to center once faces are lost. Both entry points read the frame size first, then give
 * null or an empty list when tracking is off, the source is unreadable or the frame is already
 * close to portrait. Both release the retriever in finally, and windows are returned in normalized
 * -1..1 coordinates.
 */
package com.quameza.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.quameza.android.model.ClipJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class FaceCropAnalyzer {
    private static final int MAX_FACES = 6;
    private static final float TARGET_PORTRAIT_ASPECT = 9f / 16f;
    private static final float FOLLOW_FACE_SMOOTHING_ALPHA = 0.55f;
    /**
     * Target moves of up to 6 px leave the follow crop where it is, so small detector jitter does
     * not shake the window.
     */
    private static final float FOLLOW_FACE_DEAD_ZONE_PX = 6f;
    /**
     * With the default 300 ms step this allows 320 * 0.3 = 96 px of crop movement per step.
     */
    private static final float FOLLOW_FACE_MAX_SPEED_PX_PER_SEC = 320f;
    private static final long FOLLOW_FACE_STEP_MS = 300L;
    /**
     * Long clips get a longer step so the follow plan stays near this many segments.
     */
    private static final int MAX_DYNAMIC_FOLLOW_SEGMENTS = 72;
    private static final int MAX_DETECTION_WIDTH = 480;
    /**
     * After this long without a face, the follow crop starts drifting back to center.
     */
    private static final long FOLLOW_FACE_HOLD_MS = 550L;

    private FaceCropAnalyzer() {
    }

    /**
     * Returns null when tracking is disabled, the frame cannot be read, the source is nearly
     * portrait, or anything throws. Otherwise it returns a full-height window; for 1920x1080 the
     * width is 607.5 px and it can slide from 0 to 1312.5.
     */
    static CropWindow findBestPortraitCrop(Context context, ClipJob job) {
        if (context == null || job == null || !job.isFaceTrackingEnabled()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.parse(job.getSourceValue()));
            long startMs = Math.max(0L, job.getStartMs());
            // Forcing endMs past startMs keeps the duration positive and keeps endMs - 1 from
            // falling below startMs when samples are clamped.
            long endMs = Math.max(startMs + 1, job.getEndMs());
            FrameInfo frameInfo = readFrameInfo(retriever, startMs, endMs);
            if (frameInfo == null || frameInfo.width <= 0 || frameInfo.height <= 0) {
                return null;
            }

            float frameWidth = frameInfo.width;
            float frameHeight = frameInfo.height;
            float targetWidth = Math.min(frameWidth, frameHeight * TARGET_PORTRAIT_ASPECT);
            // A 1080x1920 source gives targetWidth 1080, the whole width, so no crop is produced.
            if (targetWidth >= frameWidth * 0.98f) {
                return null;
            }

            float maxCropX = frameWidth - targetWidth;
            float centeredCropX = Math.max(0f, maxCropX / 2f);
            float bestScore = -Float.MAX_VALUE;
            Float bestCropX = null;

            long durationMs = Math.max(1L, endMs - startMs);
            // A 6000 ms clip is sampled at offsets 1000, 2000, 3000, 4000 and 5000 ms, skipping
            // the edges.
            long[] offsets = new long[] {
                    durationMs / 6,
                    durationMs / 3,
                    durationMs / 2,
                    durationMs * 2 / 3,
                    durationMs * 5 / 6
            };

            for (long offset : offsets) {
                // Clamping keeps each sample inside [startMs, endMs - 1].
                long sampleMs = Math.max(startMs, Math.min(endMs - 1, startMs + offset));
                Bitmap frame = null;
                try {
                    // getFrameAtTime takes microseconds, hence the factor of 1000.
                    frame = retriever.getFrameAtTime(sampleMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                    FaceBox face = selectPrimaryFace(detectFacesInFrame(frame), null);
                    if (face == null) {
                        continue;
                    }
                    // Scores are confidence-weighted areas, so the window comes from the single
                    // sample holding the largest weighted face. It is not an average across
                    // samples.
                    if (face.area > bestScore) {
                        bestScore = face.area;
                        bestCropX = computeCropXFromFace(face, frameWidth, targetWidth, centeredCropX);
                    }
                } catch (RuntimeException ignored) {
                    // Ignore a single corrupt frame and continue with other samples.
                } finally {
                    if (frame != null) {
                        frame.recycle();
                    }
                }
            }

            // If no sample produced a face, the centered window is used.
            float cropX = clamp(bestCropX != null ? bestCropX : centeredCropX, 0f, maxCropX);
            return CropWindow.fromPixels(cropX, cropX + targetWidth, 0f, frameHeight, frameWidth, frameHeight);
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // No-op.
            }
        }
    }

    /**
     * Returns an empty list when tracking is disabled, the frame is unreadable, the source is
     * nearly portrait, or any step throws. Otherwise each entry covers one step of the clip with
     * the crop chosen for that sample.
     */
    static List<Segment> buildPortraitFollowPlan(Context context, ClipJob job) {
        if (context == null || job == null || !job.isFaceTrackingEnabled()) {
            return new ArrayList<>();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        List<Segment> segments = new ArrayList<>();
        try {
            retriever.setDataSource(context, Uri.parse(job.getSourceValue()));
            long startMs = Math.max(0L, job.getStartMs());
            long endMs = Math.max(startMs + 1, job.getEndMs());
            FrameInfo frameInfo = readFrameInfo(retriever, startMs, endMs);
            if (frameInfo == null || frameInfo.width <= 0 || frameInfo.height <= 0) {
                return segments;
            }

            float frameWidth = frameInfo.width;
            float frameHeight = frameInfo.height;
            float targetWidth = Math.min(frameWidth, frameHeight * TARGET_PORTRAIT_ASPECT);
            if (targetWidth >= frameWidth * 0.98f) {
                return segments;
            }

            float maxCropX = frameWidth - targetWidth;
            float centeredCropX = Math.max(0f, maxCropX / 2f);
            long stepMs = resolveFollowStepMs(startMs, endMs);
            // For example, a 300 ms step allows at most 96 px of movement toward a new target per
            // step.
            float maxSpeedPxPerStep = FOLLOW_FACE_MAX_SPEED_PX_PER_SEC * (stepMs / 1000f);
            Float smoothedCropX = null;
            // Long.MIN_VALUE marks that no face has been seen yet. Until one is seen, the crop
            // stays where the no-face branch put it, at center.
            long lastFaceSeenMs = Long.MIN_VALUE;
            // The previous face center is passed to selectPrimaryFace so tracking sticks with a
            // nearby face rather than jumping to another one.
            Float lastCenterX = null;

            for (long sampleMs = startMs; sampleMs < endMs; sampleMs += stepMs) {
                Bitmap frame = null;
                // Starting with an empty list makes a failed frame grab count the same as a frame
                // with no faces.
                List<FaceBox> faces = new ArrayList<>();
                try {
                    frame = retriever.getFrameAtTime(sampleMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                    faces = detectFacesInFrame(frame);
                } catch (RuntimeException ignored) {
                    // Treat a bad sample as a frame without faces.
                } finally {
                    if (frame != null) {
                        frame.recycle();
                    }
                }

                FaceBox primaryFace = selectPrimaryFace(faces, lastCenterX);
                if (primaryFace != null) {
                    float targetCropX = computeCropXFromFace(primaryFace, frameWidth, targetWidth, centeredCropX);
                    smoothedCropX = smoothValue(targetCropX, smoothedCropX, maxSpeedPxPerStep, FOLLOW_FACE_SMOOTHING_ALPHA, FOLLOW_FACE_DEAD_ZONE_PX);
                    lastCenterX = primaryFace.cx;
                    lastFaceSeenMs = sampleMs;
                } else if (smoothedCropX == null) {
                    smoothedCropX = centeredCropX;
                } else if (sampleMs - lastFaceSeenMs > FOLLOW_FACE_HOLD_MS) {
                    smoothedCropX = lerp(smoothedCropX, centeredCropX, 0.12f);
                }

                float currentCropX = clamp(smoothedCropX != null ? smoothedCropX : centeredCropX, 0f, maxCropX);
                // The last segment is cut short at endMs, so segments tile [startMs, endMs) with
                // no gaps.
                long segmentEnd = Math.min(endMs, sampleMs + stepMs);
                CropWindow cropWindow = CropWindow.fromPixels(
                        currentCropX,
                        currentCropX + targetWidth,
                        0f,
                        frameHeight,
                        frameWidth,
                        frameHeight
                );
                if (cropWindow != null && segmentEnd > sampleMs) {
                    segments.add(new Segment(sampleMs, segmentEnd, cropWindow));
                }
            }
        } catch (RuntimeException ignored) {
            return new ArrayList<>();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // No-op.
            }
        }
        return segments;
    }

    /**
     * Returns ceil(duration / 72) ms per step, but never less than 300. A 60000 ms clip gets 834
     * ms steps, about 72 segments, while a 10000 ms clip keeps 300 ms.
     */
    private static long resolveFollowStepMs(long startMs, long endMs) {
        long durationMs = Math.max(1L, endMs - startMs);
        long estimatedSegments = (long) Math.ceil(durationMs / (double) MAX_DYNAMIC_FOLLOW_SEGMENTS);
        return Math.max(FOLLOW_FACE_STEP_MS, estimatedSegments);
    }

    /**
     * Reads pixel dimensions from the frame nearest the middle of the range. Returns null if no
     * frame comes back or retrieval throws, and always recycles the bitmap.
     */
    private static FrameInfo readFrameInfo(MediaMetadataRetriever retriever, long startMs, long endMs) {
        long sampleMs = Math.max(startMs, Math.min(endMs - 1, startMs + ((endMs - startMs) / 2L)));
        Bitmap frame = null;
        try {
            frame = retriever.getFrameAtTime(sampleMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            if (frame == null) {
                return null;
            }
            return new FrameInfo(frame.getWidth(), frame.getHeight());
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            if (frame != null) {
                frame.recycle();
            }
        }
    }

    /**
     * Returns face boxes in source-frame pixels, sorted left to right. Detection runs on an
     * RGB_565 copy at most 480 px wide, because the platform FaceDetector works only on RGB_565
     * bitmaps and needs an even width.
     */
    private static List<FaceBox> detectFacesInFrame(Bitmap source) {
        List<FaceBox> faces = new ArrayList<>();
        if (source == null) {
            return faces;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return faces;
        }

        Bitmap detectionBitmap = null;
        Bitmap workingBitmap = null;
        try {
            int detectWidth = Math.min(MAX_DETECTION_WIDTH, sourceWidth);
            if ((detectWidth & 1) == 1) {
                detectWidth -= 1;
            }
            if (detectWidth < 2) {
                return faces;
            }
            // Height keeps the source aspect; 1920x1080 scales to 480x270. Odd results are rounded
            // down to even.
            int detectHeight = Math.max(2, Math.round(detectWidth / (float) sourceWidth * sourceHeight));
            if ((detectHeight & 1) == 1) {
                detectHeight -= 1;
            }
            detectionBitmap = Bitmap.createScaledBitmap(source, detectWidth, detectHeight, true);
            workingBitmap = detectionBitmap.copy(Bitmap.Config.RGB_565, false);
            FaceDetector detector = new FaceDetector(workingBitmap.getWidth(), workingBitmap.getHeight(), MAX_FACES);
            FaceDetector.Face[] rawFaces = new FaceDetector.Face[MAX_FACES];
            int detectedCount = detector.findFaces(workingBitmap, rawFaces);
            // Scale factors map detector coordinates back to the source; 1920 / 480 gives 4.
            float scaleX = sourceWidth / (float) workingBitmap.getWidth();
            float scaleY = sourceHeight / (float) workingBitmap.getHeight();
            for (int index = 0; index < detectedCount && index < rawFaces.length; index++) {
                FaceDetector.Face face = rawFaces[index];
                // Detections below 0.25 confidence are dropped.
                if (face == null || face.confidence() < 0.25f) {
                    continue;
                }
                PointF midPoint = new PointF();
                face.getMidPoint(midPoint);
                // The box is built from the eye midpoint: 2.2 eye distances wide and 2.8 tall,
                // with its top 38% of the height above the eyes so the box covers more chin than
                // forehead.
                float faceSizePx = Math.max(1f, face.eyesDistance());
                float width = faceSizePx * 2.2f * scaleX;
                float height = faceSizePx * 2.8f * scaleY;
                float centerX = midPoint.x * scaleX;
                float centerY = midPoint.y * scaleY;
                float left = Math.max(0f, centerX - width / 2f);
                float top = Math.max(0f, centerY - height * 0.38f);
                width = Math.min(width, sourceWidth);
                height = Math.min(height, sourceHeight);
                faces.add(new FaceBox(left, top, width, height, face.confidence()));
            }
        } finally {
            if (workingBitmap != null) {
                workingBitmap.recycle();
            }
            // createScaledBitmap can hand back the source itself when no scaling is needed. The
            // source belongs to the caller, which recycles it.
            if (detectionBitmap != null && detectionBitmap != source) {
                detectionBitmap.recycle();
            }
        }

        // Because selection uses a strict greater-than, the leftmost face wins a score tie.
        faces.sort((a, b) -> Float.compare(a.cx, b.cx));
        return faces;
    }

    /**
     * With no previous center, it picks the largest confidence-weighted area. Otherwise the score
     * is 2 x area minus 1.2 x horizontal distance, so an area of 10000 at 500 px away scores
     * 19400. Returns null for a null or empty list.
     */
    private static FaceBox selectPrimaryFace(List<FaceBox> faces, Float previousCenterX) {
        if (faces == null || faces.isEmpty()) {
            return null;
        }
        FaceBox best = null;
        float bestScore = -Float.MAX_VALUE;
        for (FaceBox face : faces) {
            float score;
            if (previousCenterX == null) {
                score = face.area;
            } else {
                float distancePenalty = Math.abs(face.cx - previousCenterX) * 1.2f;
                score = (face.area * 2f) - distancePenalty;
            }
            if (score > bestScore) {
                bestScore = score;
                best = face;
            }
        }
        return best;
    }

    /**
     * Places the face at 38%, 50% or 62% of the crop width depending on whether it sits in the
     * left, middle or right band of the frame. It then nudges the result and blends 8-14% toward
     * center. For a 1920-wide frame, a 607.5 crop, cx 480 and w 200: 480 - 230.85 - 24 = 225.15,
     * blend 0.11, result about 272.6.
     */
    private static float computeCropXFromFace(FaceBox face, float frameWidth, float targetWidth, float centeredCropX) {
        float maxCropX = Math.max(0f, frameWidth - targetWidth);
        float normalizedCenter = face.cx / Math.max(1f, frameWidth);
        float subjectPosition;
        if (normalizedCenter <= 0.35f) {
            subjectPosition = 0.38f * targetWidth;
        } else if (normalizedCenter >= 0.65f) {
            subjectPosition = 0.62f * targetWidth;
        } else {
            subjectPosition = 0.5f * targetWidth;
        }

        float asymmetryNudge = Math.min(face.w * 0.12f, targetWidth * 0.04f);
        float cropX;
        if (normalizedCenter < 0.5f) {
            cropX = face.cx - subjectPosition - asymmetryNudge;
        } else {
            cropX = face.cx - subjectPosition + asymmetryNudge;
        }
        cropX = clamp(cropX, 0f, maxCropX);

        // centerBlend is 1 for a face at frame center and 0 at either edge, so centered faces are
        // pulled harder toward the centered crop.
        float centerBlend = Math.max(0f, 1f - Math.abs(normalizedCenter - 0.5f) * 2f);
        float blend = 0.08f + 0.06f * centerBlend;
        return clamp(cropX * (1f - blend) + centeredCropX * blend, 0f, maxCropX);
    }

    /**
     * Returns the target when there is no current value and keeps the current value inside the
     * dead zone. Otherwise it caps the move at maxStepPx and then eases by alpha. For current 100,
     * target 300, cap 96 and alpha 0.55: 100 * 0.45 + 196 * 0.55 = 152.8.
     */
    private static float smoothValue(float target, Float current, float maxStepPx, float alpha, float deadZonePx) {
        if (current == null) {
            return target;
        }
        float delta = target - current;
        if (Math.abs(delta) <= deadZonePx) {
            return current;
        }
        float clamped = Math.abs(delta) > maxStepPx
                ? current + (delta > 0f ? maxStepPx : -maxStepPx)
                : target;
        return current * (1f - alpha) + clamped * alpha;
    }

    /**
     * An empty or inverted range returns min, so a zero maxCropX pins the crop at 0.
     */
    private static float clamp(float value, float min, float max) {
        if (max <= min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    private static float lerp(float from, float to, float alpha) {
        return from + (to - from) * alpha;
    }

    /**
     * Pixel size of the sampled frame, used for all crop arithmetic.
     */
    private static final class FrameInfo {
        final int width;
        final int height;

        FrameInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * x and y are the top-left corner in source pixels. area is weighted by confidence, with the
     * confidence floored at 0.25, and is the value both selection paths rank on.
     */
    private static final class FaceBox {
        final float x;
        final float y;
        final float w;
        final float h;
        final float score;
        final float cx;
        final float cy;
        final float area;

        FaceBox(float x, float y, float w, float h, float score) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.score = score;
            this.cx = x + (w / 2f);
            this.cy = y + (h / 2f);
            this.area = w * h * Math.max(0.25f, score);
        }
    }

    /**
     * One time slice of the follow plan, from startMs up to endMs, with the crop to apply during
     * it.
     */
    static final class Segment {
        final long startMs;
        final long endMs;
        final CropWindow cropWindow;

        Segment(long startMs, long endMs, CropWindow cropWindow) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.cropWindow = cropWindow;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%d-%d", startMs, endMs);
        }
    }

    /**
     * Normalized coordinates where -1 is the left or bottom edge and +1 the right or top edge, so
     * y runs opposite to pixel rows.
     */
    static final class CropWindow {
        final float left;
        final float right;
        final float bottom;
        final float top;

        private CropWindow(float left, float right, float bottom, float top) {
            this.left = left;
            this.right = right;
            this.bottom = bottom;
            this.top = top;
        }

        /**
         * Converts pixels to the normalized range and clamps each edge to [-1, 1]. For a 1920x1080
         * frame, left 656.25 becomes -0.3164, right 1263.75 becomes 0.3164, top 0 becomes 1 and
         * bottom 1080 becomes -1.
         */
        static CropWindow fromPixels(
                float leftPx,
                float rightPx,
                float topPx,
                float bottomPx,
                float frameWidth,
                float frameHeight
        ) {
            float left = clamp((leftPx * 2f / frameWidth) - 1f, -1f, 1f);
            float right = clamp((rightPx * 2f / frameWidth) - 1f, -1f, 1f);
            float top = clamp(1f - (topPx * 2f / frameHeight), -1f, 1f);
            float bottom = clamp(1f - (bottomPx * 2f / frameHeight), -1f, 1f);
            // A zero-width or inverted window returns null, which the follow plan skips.
            if (right <= left || top <= bottom) {
                return null;
            }
            return new CropWindow(left, right, bottom, top);
        }
    }
}
