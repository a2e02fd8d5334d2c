/*
 * Trains an OpenCV LBPH recognizer once, at construction, from every jpg, pgm or png in the
 * training folder under the app files directory; each image's label comes from the number before
 * the first '-' in its file name. detect loads an image in grayscale and returns the label of the
 * first prediction slot whose distance is strictly between 0 and 40. pLabels and predictions get
 * one slot per training image and are passed to predict as output buffers. If the folder is
 * missing or empty, no recognizer is built and detect always returns 0.
 */
package pt.torvelio.timeclockings.classes;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_face;
import org.bytedeco.javacpp.opencv_imgcodecs;

/**
 *
 * Face recognition over the training images, using OpenCV's LBPH recognizer.
 *
 */
public class FaceRecognition
{
    /**
     * Stays null unless load found at least one training image.
     */
    private opencv_face.LBPHFaceRecognizer  faceRecognizer;
    private double[]                        predictions;
    private int[]                           pLabels;
    private ContextWrapper                  cw;

    public FaceRecognition(Context context)
    {
        cw          = new ContextWrapper(context);
        pLabels     = new int[0];
        predictions = new double[0];

        load();
    }

    /**
     * The filter lowercases each name before it checks the extension, so "A.JPG" is accepted.
     */
    private void load()
    {
        File            root        = new File(cw.getFilesDir() + "/" + Constants.TRAINING_FOLDER);
        FilenameFilter  imgFilter   = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                name = name.toLowerCase();
                return name.endsWith(Constants.FILE_JPG) || name.endsWith(Constants.FILE_PGM)
                        || name.endsWith(Constants.FILE_PNG);
            }
        };

        File[] imageFiles = root.listFiles(imgFilter);

        if(imageFiles != null && imageFiles.length > 0)
        {
            opencv_core.MatVector   images      = new opencv_core.MatVector(imageFiles.length);
            // One row per image, one 32-bit signed int column, the label layout that train
            // expects; labelsBuf writes straight into this Mat.
            opencv_core.Mat         labels      = new opencv_core.Mat(imageFiles.length, 1, opencv_core.CV_32SC1);
            IntBuffer               labelsBuf   = labels.getIntBuffer();
            int                     counter     = 0;

            for (File image : imageFiles)
            {
                // Flag 0 reads the image as single-channel grayscale, the same way detect reads
                // the test image.
                opencv_core.Mat img     = opencv_imgcodecs.imread(image.getAbsolutePath(), 0);
                // File names start with the label followed by '-'
                int             label   = Integer.parseInt(image.getName().split("\\-")[0]);

                images.put(counter, img);
                labelsBuf.put(counter, label);

                // Both arrays grow by one slot for each image, with placeholders -1 and 0.0.
                pLabels     = addElement(pLabels, -1);
                predictions = addDoubleElement(predictions, 0.0);
                counter ++;
            }

            faceRecognizer = opencv_face.createLBPHFaceRecognizer();
            faceRecognizer.train(images, labels);
        }
    }

    /**
     * The first slot with a distance strictly between 0 and 40 wins: with predictions {55.2, 31.0}
     * it returns pLabels[1]. A distance of exactly 0 or of 40 or more is skipped. 0 means no
     * recognizer or no match, so a training label of 0 cannot be told apart from no match.
     */
    public int detect(String szTrainingImg)
    {
        int             nPredict    = 0;
        opencv_core.Mat testImage   = opencv_imgcodecs.imread(szTrainingImg, 0);

        if(faceRecognizer != null)
        {
            faceRecognizer.predict(testImage, pLabels, predictions);
            for(int i = 0; i < predictions.length; i++)
            {
                if(predictions[i] > 0 && predictions[i] < 40)
                {
                    nPredict = pLabels[i];
                    break;
                }
            }
        }

        return nPredict;
    }

    /**
     * Arrays.copyOf makes a new array one slot longer, so each call copies the whole array.
     */
    private int[] addElement(int[] array, int element)
    {
        array               = Arrays.copyOf(array, array.length + 1);
        array[array.length - 1] = element;

        return array;
    }

    private double[] addDoubleElement(double[] array, double element)
    {
        array               = Arrays.copyOf(array, array.length + 1);
        array[array.length - 1] = element;

        return array;
    }
}
