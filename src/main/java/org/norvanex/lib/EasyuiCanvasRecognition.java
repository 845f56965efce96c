/*
 * Wraps ML Kit Digital Ink recognition for one EasyuiCanvas. The static setup unpacks bundled
 * model data and ML Kit preference files from assets into app storage when they are absent, then
 * asks for the zh-Hani and en-US models if they are not downloaded. An instance listens to the
 * canvas path events and turns them into Ink strokes, scaled by 2 and offset by 30. setModel
 * builds the recognizer. recognize checks that the model is downloaded, sizes the writing area to
 * the canvas and reports up to 20 comma-joined candidates through the canvas event
 * EVENT_RECOGNITION. initEngine and setModel must both run before recognize does anything.
 */
package org.norvanex.lib;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.vision.digitalink.DigitalInkRecognition;
import com.google.mlkit.vision.digitalink.DigitalInkRecognitionModel;
import com.google.mlkit.vision.digitalink.DigitalInkRecognitionModelIdentifier;
import com.google.mlkit.vision.digitalink.DigitalInkRecognizer;
import com.google.mlkit.vision.digitalink.DigitalInkRecognizerOptions;
import com.google.mlkit.vision.digitalink.Ink;
import com.google.mlkit.vision.digitalink.RecognitionCandidate;
import com.google.mlkit.vision.digitalink.RecognitionContext;
import com.google.mlkit.vision.digitalink.RecognitionResult;
import com.google.mlkit.vision.digitalink.WritingArea;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class EasyuiCanvasRecognition {
    public static final String TAG = "EasyuiCanvasRecognition";

    /**
     * Set once globalInit has issued its work, not when the asynchronous model check finishes;
     * later calls return at once.
     */
    public static boolean sInited = false;

    RecognitionContext mRecognitionContext;
    protected EasyuiCanvas mCanvas;
    protected DigitalInkRecognitionModel mModel;
    final RemoteModelManager mRemoteModelManager = RemoteModelManager.getInstance();

    public static final int STATUS_FAIL = -1;
    public static final int STATUS_WAIT = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_SUCCESS = 2;

    /**
     * Guards recognize: while it holds STATUS_RUNNING, new calls return, until the success or
     * failure callback stores a final state.
     */
    private AtomicInteger mStatus = new AtomicInteger(STATUS_WAIT);

    /**
     * Canvas size that mRecognitionContext was last built for, used to detect resizes.
     */
    int mAreaWidth = 0, mAreaHeight = 0;

    public static void globalInit(Context context) {
        if (sInited)
            return ;

        File dir = new File(context.getFilesDir(), "mlkit_digital_ink_recognition");
        // Only the directory's existence is checked, so a partly extracted directory is not
        // unpacked again; extraction errors are printed and setup continues.
        if (!dir.exists()) {
            try {
                Decompress.unzipFromAssets(context, "res/mlkit_digital_ink_recognition.zip", context.getFilesDir().getAbsolutePath());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        dir = new File(context.getFilesDir(), "mdd_pds_config");
        if (!dir.exists()) {
            try {
                Decompress.unzipFromAssets(context, "res/mdd_pds_config.zip", context.getFilesDir().getAbsolutePath());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // ML Kit preferences belong in the shared_prefs folder of the app data directory, the
        // parent of getFilesDir.
        String path = context.getFilesDir().getParentFile().getAbsolutePath();
        dir = new File(path, "shared_prefs/com.google.mlkit.internal");
        if (!dir.exists()) {
            try {
                Decompress.unzipFromAssets(context, "res/shared_prefs.zip", path + "/shared_prefs");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        RemoteModelManager.getInstance().getDownloadedModels(DigitalInkRecognitionModel.class)
                .addOnSuccessListener(
                        new OnSuccessListener<Set<DigitalInkRecognitionModel>>() {
                            @Override
                            public void onSuccess(Set<DigitalInkRecognitionModel> remoteModels) {
                                boolean cnFound = false;
                                boolean enFound = false;

                                // Any model that is already present, extracted from assets or
                                // downloaded earlier, is not requested again; other languages are
                                // ignored.
                                for (DigitalInkRecognitionModel item : remoteModels) {
                                    if ("zh-Hani".equals(item.getModelIdentifier().getLanguageTag())) {
                                        cnFound = true;
                                    } else if ("en-US".equals(item.getModelIdentifier().getLanguageTag())) {
                                        enFound = true;
                                    }
                                }

                                if (!cnFound)
                                    downloadModel("zh-Hani");
                                if (!enFound)
                                    downloadModel("en-US");
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                            }
                        });

        sInited = true;
    }

    public static void downloadModel(String lang) {
        DigitalInkRecognitionModelIdentifier modelIdentifier;
        try {
            modelIdentifier = DigitalInkRecognitionModelIdentifier.fromLanguageTag(lang);
        } catch (MlKitException e) {
            // language tag failed to parse
            modelIdentifier = null;
            e.printStackTrace();
        }
        if (modelIdentifier == null) {
            // no identifier for this language tag
            return ;
        }

        DigitalInkRecognitionModel model =
                DigitalInkRecognitionModel.builder(modelIdentifier).build();

        RemoteModelManager remoteModelManager = RemoteModelManager.getInstance();

        // The builder gets no requirements, so the download is not limited to Wi-Fi or charging.
        DownloadConditions conditions = new DownloadConditions.Builder()
                .build();
        remoteModelManager.download(model, conditions)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                            }
                        });
    }

    protected DigitalInkRecognitionModelIdentifier modelIdentifier = null;
    DigitalInkRecognizer mRecognizer = null;

    /**
     * Strokes build up across recognitions until clear replaces the builder, so each result covers
     * all ink since the last clear.
     */
    Ink.Builder inkBuilder = Ink.builder();
    /**
     * Holds the open stroke between a PATH_BEGAN and a PATH_END record; null outside a stroke.
     */
    Ink.Stroke.Builder strokeBuilder;

    public void initEngine(EasyuiCanvas canvas) {
        // globalInit returns at once after its first call, so calling it on every initEngine is
        // cheap.
        globalInit(NorvanexEngine.getActivity());

        mStatus.set(STATUS_WAIT);
        mCanvas = canvas;
        
        canvas.addExEventListener(new EasyuiCanvas.Listener() {
            @Override
            public void onPath(EasyuiCanvas.PointData data) {
                // Points are stamped with wall-clock time at callback time, not with the touch
                // event time.
                final long timeStamp = System.currentTimeMillis();
                if (data.id == EasyuiCanvas.PointData.PATH_BEGAN) {
                    strokeBuilder = Ink.Stroke.builder();
                    // Coordinates are doubled and shifted by 30 to sit inside the writing area
                    // that setArea pads by 60; lx 10 becomes 50.
                    strokeBuilder.addPoint(Ink.Point.create(data.lx * 2 + 30, data.ly * 2 + 30, timeStamp));
                } else if (data.id == EasyuiCanvas.PointData.PATH_MOVE) {
                    // Only strictly positive coordinates are kept, so points on the zero edge or
                    // the negative end markers are dropped.
                    if (data.lx > 0 && data.ly > 0) {
                        strokeBuilder.addPoint(Ink.Point.create(data.lx * 2 + 30, data.ly * 2 + 30, timeStamp));
                    }
                } else if (data.id == EasyuiCanvas.PointData.PATH_END) {
                    // The end closes the stroke and adds it to the shared Ink.
                    inkBuilder.addStroke(strokeBuilder.build());
                    strokeBuilder = null;
                }
            }

            @Override
            public void onEvent(int eventId, int arg1, int arg2) {
            }

            @Override
            public void onEvent(int eventId, int arg1, int arg2, String text) {
            }
        });
    }

    public void setModel(String modelLang) {
        // The old recognizer is closed before a new one is made, so one client exists per
        // instance.
        if (mRecognizer != null) {
            mRecognizer.close();
            mRecognizer = null;
        }

        try {
            modelIdentifier = DigitalInkRecognitionModelIdentifier.fromLanguageTag(modelLang);
        } catch (MlKitException e) {
            // language tag failed to parse
            e.printStackTrace();
        }

        // If the tag fails to parse, the earlier modelIdentifier field value is used here.
        mModel = DigitalInkRecognitionModel.builder(modelIdentifier).build();
        mRecognizer = DigitalInkRecognition.getClient(DigitalInkRecognizerOptions.builder(mModel).build());
    }

    public void release() {
        if (mRecognizer != null) {
            mRecognizer.close();
            mRecognizer = null;
        }
    }

    public void back() {
    }

    public void clear() {
        // A new builder throws away every collected stroke; an open stroke in strokeBuilder stays
        // open.
        inkBuilder = Ink.builder();
    }

    public void setArea(int width, int height) {
        mRecognitionContext =
                RecognitionContext.builder()
                        .setPreContext("")
                        .setWritingArea(new WritingArea(width * 2 + 60, height * 2 + 60))
                        .build();
        mAreaWidth = width;
        mAreaHeight = height;
    }

    public void recognize() {
        if (mStatus.get() == STATUS_RUNNING)
            return ;
        if (mRecognizer == null)
            return ;
        // Set before the asynchronous check so that a second call made before completion returns
        // early.
        mStatus.set(STATUS_RUNNING);

        mRemoteModelManager.isModelDownloaded(mModel).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful() && task.getResult()) {
                    Ink ink = inkBuilder.build();
                    // The context is rebuilt whenever the canvas size differs from the size it was
                    // made for, or on first use.
                    if (mRecognitionContext == null || mAreaWidth != mCanvas.getWidth()
                        || mAreaHeight != mCanvas.getHeight()) {
                        setArea(mCanvas.getWidth(), mCanvas.getHeight());
                    }
                    mRecognizer.recognize(ink, mRecognitionContext)
                                    .addOnSuccessListener(
                                            new OnSuccessListener<RecognitionResult>() {
                                                @Override
                                                public void onSuccess(RecognitionResult result) {
                                                    StringBuilder bd = new StringBuilder();
                                                    List<RecognitionCandidate> items = result.getCandidates();
                                                    final int len = items.size();
                                                    // At most 20 candidates are joined; results "a" and
                                                    // "o" produce "a,o".
                                                    for (int i = 0; i < len && i < 20; i++) {
                                                        if (i > 0) {
                                                            bd.append(",");
                                                        }
                                                        bd.append(items.get(i).getText());
                                                    }

                                                    mStatus.set(STATUS_SUCCESS);

                                                    // EVENT_RECOGNITION with 1 means success, with the
                                                    // candidates as the string; the failure path sends 0
                                                    // and an empty string.
                                                    mCanvas.triggerEvent(EasyuiCanvas.EVENT_RECOGNITION,
                                                            1, 0, bd.toString());
                                                }
                                            })
                                    .addOnFailureListener(
                                            new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    mStatus.set(STATUS_FAIL);

                                                    mCanvas.triggerEvent(EasyuiCanvas.EVENT_RECOGNITION,
                                                            0, 0,
                                                            "");
                                                }
                                            });
                    return ;
                }

                // Reached when the download check fails or the model is absent; status becomes
                // STATUS_FAIL and no EVENT_RECOGNITION is sent.
                mStatus.set(STATUS_FAIL);
            }
        });
    }
}
