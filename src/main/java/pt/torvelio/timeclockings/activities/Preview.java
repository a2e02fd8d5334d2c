/*
 * Shows the front camera on a SurfaceView and turns one tapped preview frame into either a stored
 * face template or a time clocking. surfaceCreated opens the first front-facing camera and
 * registers this view as the frame callback. A tap only arms bCapture; the next frame disarms it
 * and goes to saveTemplate or punch, chosen by nOperation and nIdFuncionario, which the host sets
 * beforehand. Both paths write the frame's grey plane as a PNG, look the employee up in the
 * Initializations list and start PunchResultActivity with the outcome.
 */
package pt.torvelio.timeclockings.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgcodecs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pt.torvelio.timeclockings.R;
import pt.torvelio.timeclockings.classes.Constants;
import pt.torvelio.timeclockings.classes.DBOperations;
import pt.torvelio.timeclockings.classes.DBParameters;
import pt.torvelio.timeclockings.classes.Demo;
import pt.torvelio.timeclockings.classes.Employee;
import pt.torvelio.timeclockings.classes.FaceRecognition;
import pt.torvelio.timeclockings.classes.Initializations;
import pt.torvelio.timeclockings.classes.Utils;

/**
 * Front camera preview; a tap takes the next frame and records a face template or a clocking
 * Pre-visualizacao da camara frontal; um toque captura a imagem seguinte e regista um modelo facial ou uma marcacao
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {

    private Camera camera;
    /**
     * Set by a tap and cleared by the first frame that follows, so one tap handles exactly one
     * frame.
     */
    private boolean bCapture;
    private int nOperation = Constants.OP_NONE;
    private int nIdFuncionario;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setOnClickListener(this);
    }

    public void setOperation(int nOperation) {
        this.nOperation = nOperation;
    }

    public void setIdFuncionario(int nIdFuncionario) {
        this.nIdFuncionario = nIdFuncionario;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first front camera that opens; if opening one fails, camera stays null and
        // the loop goes on to later cameras.
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try { // Without the camera permission open fails, and nothing is shown // Sem a permissao da camara nada e mostrado
                    camera = Camera.open(i);
                    camera.setPreviewDisplay(holder);
                    camera.setPreviewCallback(this);
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Releases a camera that opened but failed a later step, leaving camera null.
                    surfaceDestroyed(holder);
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is removed first so frames stop reaching this view before the camera is
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onClick(View v) {
        bCapture = camera != null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!bCapture)
            return;
        // Cleared at once so the frames that keep arriving are ignored until the next tap.
        bCapture = false;

        Camera.Size size = camera.getParameters().getPreviewSize();
        // A template needs a positive employee id; in template mode with no id the frame is
        // punched instead.
        if (nOperation == Constants.OP_CAMERA_TEMPLATE && nIdFuncionario > 0)
            saveTemplate(data, size);
        else
            punch(data, size);
    }

    /**
     * Saves the grey image of a frame: the first width * height bytes of an NV21 frame, its luminance
     * Grava a imagem em tons de cinzento de uma imagem NV21: os seus primeiros width * height bytes
     */
    private String saveImage(byte[] data, Camera.Size size, File file) {
        // For a 640x480 frame of 460800 bytes this reads bytes 0 to 307199 as 480 rows of 640
        // pixels; the chroma bytes after them are ignored.
        opencv_imgcodecs.imwrite(file.getAbsolutePath(),
                new opencv_core.Mat(size.height, size.width, opencv_core.CV_8UC1, new BytePointer(data)));
        return file.getAbsolutePath();
    }

    /**
     * Saves the image as a template of the chosen employee
     * Grava a imagem como modelo do funcionario escolhido
     */
    private void saveTemplate(byte[] data, Camera.Size size) {
        Context context = getContext();
        File dir = new File(context.getFilesDir(), Constants.TRAINING_FOLDER);
        dir.mkdirs();
        // Names such as 1002-<millis>.png keep each capture distinct and put the employee id in
        // front.
        String szFilename = nIdFuncionario + "-" + System.currentTimeMillis() + Constants.FILE_PNG;
        saveImage(data, size, new File(dir, szFilename));

        ArrayList<DBParameters> alParams = new ArrayList<>();
        alParams.add(new DBParameters(DBOperations.IDEMPLOYEE, String.valueOf(nIdFuncionario)));
        alParams.add(new DBParameters(DBOperations.FILENAME, szFilename));
        DBOperations.getInstance(context).add(alParams, Demo.getInstance().isDemo()
                ? DBOperations.TABLE_FACETEMPLATES_DEMO : DBOperations.TABLE_FACETEMPLATES);

        // Reloads employees so the new template row is part of the list that findEmployee reads.
        Initializations.getInstance(context).initializeEmployees();
        Employee employee = findEmployee(nIdFuncionario);

        // Template mode is turned off both in the activity and here, so the next tap records a
        // clocking.
        FaceRecognitionActivity.setTemplateOperation(Constants.OP_NONE, null, 0);
        nOperation = Constants.OP_NONE;
        nIdFuncionario = 0;
        // A missing employee gives an empty name rather than null.
        showResult(Constants.CLOCKING_OK, employee != null ? employee.getName() : "");
    }

    /**
     * Recognises the employee and records the clocking
     * Reconhece o funcionario e regista a marcacao
     */
    private void punch(byte[] data, Camera.Size size) {
        Context context = getContext();
        // When the restriction check reports the wireless network, only a toast is shown: no image
        // is written and no result screen opens.
        if (Initializations.getInstance(context).getRestrictions().checkRestrictions()
                == Constants.Restriction.RESTRICTION_WIFI) {
            Toast.makeText(context, context.getString(R.string.stRestricaoWifi), Toast.LENGTH_LONG).show();
            return;
        }

        String szPath = saveImage(data, size, new File(context.getFilesDir(), Constants.PICTURE_FILE));
        // The id from detect is matched against the loaded employees; an id with no employee
        // counts as a failed clocking.
        Employee employee = findEmployee(new FaceRecognition(context).detect(szPath));

        if (employee == null) {
            showResult(Constants.CLOCKING_FAILED, null);
            return;
        }
        // In demo mode nothing is stored, but the result screen still reports success.
        if (!Demo.getInstance().isDemo()) {
            Date now = new Date();
            ArrayList<DBParameters> alParams = new ArrayList<>();
            alParams.add(new DBParameters(DBOperations.IDEMPLOYEE, String.valueOf(employee.getId())));
            // Both formats read the same Date, so date and hour cannot straddle midnight; 08:30:05
            // becomes 083005.
            alParams.add(new DBParameters(DBOperations.DATE, new SimpleDateFormat("yyyyMMdd").format(now)));
            alParams.add(new DBParameters(DBOperations.HOUR, new SimpleDateFormat("HHmmss").format(now)));
            alParams.add(new DBParameters(DBOperations.READER, String.valueOf(Constants.READER_FACIAL)));
            alParams.add(new DBParameters(DBOperations.READERTYPE, String.valueOf(Constants.READER_TIME_CLOCKINGS)));
            alParams.add(new DBParameters(DBOperations.TERMINALSERIALNUMBER, Utils.getUniqueID(context, Constants.APPID)));
            alParams.add(new DBParameters(DBOperations.PUNCHTYPE, String.valueOf(Constants.CLOCKING_POINT)));
            // 0 marks the row as not yet sent; sent rows get Collected = 1.
            alParams.add(new DBParameters(DBOperations.COLLECTED, "0"));
            DBOperations.getInstance(context).add(alParams, DBOperations.TABLE_CLOCKINGS);
        }
        showResult(Constants.CLOCKING_OK, employee.getName());
    }

    private Employee findEmployee(int nId) {
        // Linear scan that returns the first employee with that id, or null when none matches.
        for (Employee employee : Initializations.getInstance(getContext()).getAlEmployees()) {
            if (employee.getId() == nId)
                return employee;
        }
        return null;
    }

    private void showResult(Integer nResult, String szName) {
        Intent intent = new Intent(getContext(), PunchResultActivity.class);
        // The result goes in as an Integer extra, read back with getSerializableExtra; the name is
        // null for a failed clocking.
        intent.putExtra(Constants.RESULT, nResult);
        intent.putExtra(Constants.NOME, szName);
        getContext().startActivity(intent);
    }
}
