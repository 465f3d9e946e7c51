/*
 * Shows a live camera preview and, for every preview frame, samples the centre pixel, paints
 * color_sensor's display view with that colour, writes its value as text in the format named by
 * color_sensor.color_format, and passes a matching command string to color_sensor.send_color. The
 * constructor registers this view as its own holder callback, so nothing happens until the surface
 * exists. Both surfaceCreated and surfaceChanged attach the display, rotate it, install the same
 * frame callback and start the preview. surfaceDestroyed only detaches that callback. All output
 * goes through static members of color_sensor, which this class shares with that screen.
 */
package peltetia.ashish.anduino_connect.tab_view.helper_files.camera_view;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import peltetia.ashish.anduino_connect.tab_view.color_sensor;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Supplied by the caller; no code in this class opens or releases the camera.
     */
    private Camera mCamera;
    private final SurfaceHolder mHolder;

    /**
     * Preview setup is left to the surface callbacks, because a preview display cannot be attached
     * before the surface has been created.
     */
    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            // Rotates only what is drawn on screen; the frame bytes passed to the callback keep
            // the sensor's layout, and the sampled centre pixel does not depend on the rotation.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters param = mCamera.getParameters();
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setPreviewCallback((bytes, camera) -> {
                // The preview size is read on every frame so the decoder indexes the buffer with
                // the dimensions it was actually filled with.
                int cameraHeight = mCamera.getParameters().getPreviewSize().height;
                int cameraWidth = mCamera.getParameters().getPreviewSize().width;
                int rgb = CameraPreview.decodeYUV420SP(bytes, cameraWidth, cameraHeight);
                int red = Color.red(rgb);
                int blue = Color.blue(rgb);
                int green = Color.green(rgb);
                int colorRGB = Color.rgb(red, green, blue);
                color_sensor.color_display.setBackgroundColor(colorRGB);
                // The format is read on every frame, so a change takes effect on the next frame.
                // An unrecognised value falls through to default, which adds an alpha of 1.
                switch (color_sensor.color_format){
                    case "HEX":
                        color_sensor.color_display_text.setText("HEX:");
                        // Each channel is two lowercase hex digits; for example, 255,128,0 shows
                        // "HEX:ff8000" and sends "Cff8000".
                        color_sensor.color_display_text.append(String.format("%02x",red) + String.format("%02x",green) + String.format("%02x",blue));
                        color_sensor.send_color("C"+String.format("%02x",red) + String.format("%02x",green) + String.format("%02x",blue));
                        break;
                    case "RGB Percentage":
                        color_sensor.color_display_text.setText("R:");
                        // Integer division truncates; for example, green 128 gives 12800/255 = 50,
                        // so 255,128,0 sends "CR100G50B0".
                        color_sensor.color_display_text.append((red*100)/255 + "%\nG:" + (green*100)/255 + "%\nB:" + (blue*100)/255+"%");
                        color_sensor.send_color("CR"+(red*100)/255 + "G" + (green*100)/255 + "B" + (blue*100)/255);
                        break;
                    case "HSV":
                        float[] hsv = new float[3];
                        Color.RGBToHSV(red, green, blue,hsv);
                        color_sensor.color_display_text.setText("H:");
                        // Hue is truncated to whole degrees and S and V to whole percent; for
                        // example, pure red 255,0,0 sends "CH0S100V100".
                        color_sensor.color_display_text.append(((int)hsv[0])+"°\nS:" + ((int)(hsv[1]*100))+"%\nV:" + ((int)(hsv[2]*100))+"%");
                        color_sensor.send_color("CH"+((int)hsv[0])+"S" + ((int)(hsv[1]*100))+"V" + ((int)(hsv[2]*100)));
                        break;
                    case "RGB":
                        color_sensor.color_display_text.setText("R:");
                        color_sensor.color_display_text.append(red + "\nG:" + green + "\nB:" + blue);
                        color_sensor.send_color("CR"+ red + "G" + green + "B" + blue);
                        break;
                    default:
                        color_sensor.color_display_text.setText("R:");
                        color_sensor.color_display_text.append(red + "\nG:" + green + "\nB:" + blue + "\nA:1");
                        color_sensor.send_color("CR"+ red + "G" + green + "B" + blue + "A1");
                        break;
                }
            });
            mCamera.startPreview();
        } catch (IOException e) {
            // Reached when setPreviewDisplay fails; startPreview is then skipped, so no frames
            // arrive.
            color_sensor.toasts("Error setting camera preview");
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops frames from writing to color_sensor's views once the surface is gone. The preview
        // itself is not stopped here.
        mCamera.setPreviewCallback(null);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Without a surface there is nothing to attach the preview to.
        if (mHolder.getSurface() == null) {

            return;
        }
        try {
            // The preview is stopped before it is reattached. A failure here, for example when no
            // preview is running, is ignored so the restart below still runs.
            mCamera.stopPreview();

        } catch (Exception e) {
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setDisplayOrientation(90);
            Camera.Parameters param = mCamera.getParameters();
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // This repeats the callback in surfaceCreated, so any change to the output format has
            // to be made in both places.
            mCamera.setPreviewCallback((bytes, camera) -> {
                int cameraHeight = mCamera.getParameters().getPreviewSize().height;
                int cameraWidth = mCamera.getParameters().getPreviewSize().width;
                int rgb = CameraPreview.decodeYUV420SP(bytes, cameraWidth, cameraHeight);
                int red = Color.red(rgb);
                int blue = Color.blue(rgb);
                int green = Color.green(rgb);
                int colorRGB = Color.rgb(red, green, blue);
                color_sensor.color_display.setBackgroundColor(colorRGB);
                switch (color_sensor.color_format){
                    case "HEX":
                        color_sensor.color_display_text.setText("HEX:");
                        color_sensor.color_display_text.append(String.format("%02x",red) + String.format("%02x",green) + String.format("%02x",blue));
                        color_sensor.send_color("C"+String.format("%02x",red) + String.format("%02x",green) + String.format("%02x",blue));
                        break;
                    case "RGB Percentage":
                        color_sensor.color_display_text.setText("R:");
                        color_sensor.color_display_text.append((red*100)/255 + "%\nG:" + (green*100)/255 + "%\nB:" + (blue*100)/255+"%");
                        color_sensor.send_color("CR"+(red*100)/255 + "G" + (green*100)/255 + "B" + (blue*100)/255);
                        break;
                    case "HSV":
                        float[] hsv = new float[3];
                        Color.RGBToHSV(red, green, blue,hsv);
                        color_sensor.color_display_text.setText("H:");
                        color_sensor.color_display_text.append(((int)hsv[0])+"°\nS:" + ((int)(hsv[1]*100))+"%\nV:" + ((int)(hsv[2]*100))+"%");
                        color_sensor.send_color("CH"+((int)hsv[0])+"S" + ((int)(hsv[1]*100))+"V" + ((int)(hsv[2]*100)) );
                        break;
                    case "RGB":
                        color_sensor.color_display_text.setText("R:");
                        color_sensor.color_display_text.append(red + "\nG:" + green + "\nB:" + blue);
                        color_sensor.send_color("CR"+ red + "G" + green + "B" + blue);
                        break;
                    default:
                        color_sensor.color_display_text.setText("R:");
                        color_sensor.color_display_text.append(red + "\nG:" + green + "\nB:" + blue + "\nA:1");
                        color_sensor.send_color("CR"+ red + "G" + green + "B" + blue + "A1");
                        break;
                }
            });
            // In this method, the parameters with continuous focus are applied before the preview
            // restarts.
            mCamera.setParameters(param);
            mCamera.startPreview();
        } catch (Exception e) {
            color_sensor.toasts("Error starting camera preview");
        }
    }

    // Decodes the centre pixel of an NV21 frame to an ARGB color
    public static int decodeYUV420SP(byte[] yuv420sp, int width, int height) {
        // Centre coordinates; for example, 640x480 gives column 320 and row 240.
        int col_x2 = width / 2;
        int row_y2 = height / 2;
        // The chroma plane begins after width*height luma bytes, and each chroma row of width
        // bytes serves two luma rows; for 640x480 this is 307200 + 120*640 = 384000.
        int uv_offset = width*height + (row_y2 >> 1)*width;
        int u, v;
        int r, g, b;

        // Luma is masked to 0–255 and then offset by 16, with negative results floored at 0.
        int y = ((yuv420sp[row_y2 * width + col_x2])&0xff) - 16;
        if(y < 0)
            y = 0;

        // Chroma pairs start at even columns with V first and then U. An odd centre column (width
        // 642 gives 321) gets u = v = 0, which decodes as a grey of the pixel's luma.
        if ((col_x2 & 1) == 0) {
            v = ((yuv420sp[uv_offset + col_x2])&0xff) - 128;
            u = ((yuv420sp[uv_offset + 1 + col_x2])&0xff) - 128;
        } else {
            u = 0;
            v = 0;
        }

        // The coefficients are fixed-point values scaled by 1024, which is why the channels are
        // shifted right by 10 bits at the end.
        int y1192 = 1192 * y;

        //V-offset
        r = y1192 + 1634 * v;

        //U- and V-offset
        g = y1192 - 833 * v - 400 * u;

        //U-offset
        b = y1192 + 2066 * u;

        // The limit 262143 is 2^18 - 1, so after dropping the 10 fractional bits each channel fits
        // in 0–255.
        if (r < 0) r = 0; else if (r > 262143) r = 262143;
        if (g < 0) g = 0; else if (g > 262143) g = 262143;
        if (b < 0) b = 0; else if (b > 262143) b = 262143;

        // Each shift moves bits 10–17 of a channel into its byte of the ARGB value. For example,
        // luma byte 128 with no chroma gives y = 112, 112*1192 = 133504, and 133504 >> 10 = 130,
        // so the result is grey 130,130,130.
        return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
    }
}
