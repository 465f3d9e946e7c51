/*
 * Turns a USB device's vendor and product IDs into a display label taken from string resources.
 * Each vendor ID picks a branch; two vendor groups are resolved through their own product-ID
 * tables, arduinoSeries1 and arduinoSeries. Before each lookup, device_detailsSend checks a
 * colon-separated list of already reported product IDs held in preferences. For a product not yet
 * listed, it builds a JSON record of the descriptor fields and posts it in the background, then
 * adds the ID to the list once the reply contains "OK". Along the way it writes the shared
 * constant.device_id and constant.jsonObject.
 */
package peltetia.ashish.anduino_connect.connection.serial;

import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Build;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.fetch_data.fetchAsyncData;

import org.json.JSONException;
import org.json.JSONObject;

class Serial_device {

    /**
     * The logging step runs on every lookup, before the label is chosen. Most vendor branches test
     * the product ID and fall back to a vendor-specific or generic unknown label. For example,
     * vendor 0x2341 with product 0x0043 goes through arduinoSeries1 and yields
     * R.string.Uno_R3_CDC_ACM. The starting "" is always replaced, since every path, the default
     * included, sets a label.
     */
    String getDeviceName(UsbDevice device) {
        String device_name ="";
        device_detailsSend(device);
        switch (device.getVendorId()) {
            // 0x1249 and 0x2341 share the arduinoSeries1 table, while 0x2A03 uses arduinoSeries.
            case 0x1249:
                device_name=arduinoSeries1(device);
                break;
            case 0x2341:
                device_name=arduinoSeries1(device);
                break;
            case 0x03EB:
                // Only product 0x2FEF gets its own label here; every other product of this vendor
                // gets R.string.atmel_unknown.
                if(device.getProductId() == 0x2FEF){
                    device_name= Anduino_connect.getContextOfApplication().getString(R.string.atmega16u_DFU_bootloader);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.atmel_unknown);
                break;
            case 0x2A03:
                device_name=arduinoSeries(device);
                break;
            case 0x0403:
                // For example, product 0x6015 gives R.string.ftdi_ft231x, and an unlisted product
                // such as 0x6010 falls back to R.string.ftdi.
                if(device.getProductId() == 0x6001){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.ftdi_ft232r);
                }
                else if(device.getProductId() == 0x6015){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.ftdi_ft231x);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.ftdi);
                break;
            case 0x10C4:
                if(device.getProductId() == 0xEA60){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.CP210x_uart);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.unknown);
                break;
            case 0x1519:
                // Products 0x0020 and 0x03FB both map to R.string.HSIC_Device.
                if(device.getProductId() == 0x0020){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.HSIC_Device);
                }
                else if(device.getProductId() == 0x03FB){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.HSIC_Device);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.Comneon_unknown);
                break;
            case 0x05C6:
                if(device.getProductId() == 0x904C){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.Qualcomm_CDMA);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.Qualcomm_unknown);
                break;
            case 0x16C0:
                if(device.getProductId() == 0x0483){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.teensyduino);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.unknown);
                break;
            case 0x067B:
                if(device.getProductId() == 0x2303){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.prolific_PL2303);
                }
                else if(device.getProductId() == 0XEA60){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.CP2102_UART_Bridge_Controller);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.unknown);
                break;
            case 0x0BDA:
                if(device.getProductId() == 0x8153){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.RTL8153);
                }
                else if(device.getProductId() == 0x8187){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.RTL8187);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.realtek_unknown);
                break;
            case 0x1A86:
                if(device.getProductId() == 0x7523){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.qinheng_CH340);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.unknown);
                break;
            case 0x045E:
                if(device.getProductId() == 0x07FD){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.Nano_Transceiver);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.microsoft_unknown);
                break;
            case 0x04D9:
                if(device.getProductId() == 0xB534){
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.edt88t_plus);
                }
                else
                    device_name=Anduino_connect.getContextOfApplication().getString(R.string.unknown);
                break;
            // Any vendor not listed above gets the generic unknown label.
            default:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.unknown);
                break;
        }
        return device_name;
    }

    /**
     * Resolves products for vendor 0x2A03. IDs in the 0x00xx range and the 0x80xx range each have
     * their own resource. For example, 0x8036 gives R.string.Arduino_Leonardo_1, while 0x0036
     * gives R.string.Arduino_Leonardo. Any unlisted ID gives R.string.arduino.
     */
    private String arduinoSeries(UsbDevice device){
        String device_name ="";
        switch (device.getProductId()) {
            case 0x0001:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Linino_ONE);
                break;
            case 0x004d:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Zero_Pro);
                break;
            case 0x8001:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Linino_ONE_1);
                break;
            case 0x803c:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Explora_1);
                break;
            case 0x8041:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Yun_1);
                break;
            case 0x804d:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Zero_Pro_1);
                break;
            case 0x0036:
                device_name= Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Leonardo);
                break;
            case 0x0037:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Micro);
                break;
            case 0x0038:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Robot_Control);
                break;
            case 0x0039:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Robot_Motor);
                break;
            case 0x003a:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Micro_ADK);
                break;
            case 0x003b:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Serial);
                break;
            case 0x003c:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Explora);
                break;
            case 0x003d:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Due);
                break;
            case 0x003e:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Due_1);
                break;
            case 0x0041:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Yun);
                break;
            case 0x0042:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Mega);
                break;
            case 0x0043:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Uno);
                break;
            case 0x8036:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Leonardo_1);
                break;
            case 0x8037:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Micro_1);
                break;
            case 0x8038:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Robot_Control_1);
                break;
            case 0x8039:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Robot_Motor_1);
                break;
            case 0x803a:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Micro_ADK_rev3);
                break;
            default:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.arduino);
        }
        return device_name;
    }

    /**
     * Resolves products for vendors 0x1249 and 0x2341. Product 0x003e gives
     * R.string.Arduino_Due_1, the same resource arduinoSeries uses for that ID. Unlisted IDs give
     * R.string.arduino_SA.
     */
    private String arduinoSeries1(UsbDevice device){
        String device_name ="";
        switch (device.getProductId()) {
            case 0x0001:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Uno_CDC_ACM);
                break;
            case 0x0010:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Mega_2560_CDC_ACM);
                break;
            case 0x003b:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Serial_Adapter_CDC_ACM);
                break;
            case 0x8036:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Leonardo_CDC_ACM);
                break;
            case 0x003e:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Arduino_Due_1);
                break;
            case 0x003f:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Mega_ADK_CDC_ACM);
                break;
            case 0x0042:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Mega_2560_R3_CDC_ACM);
                break;
            case 0x0043:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Uno_R3_CDC_ACM);
                break;
            case 0x0044:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Mega_ADK_R3_CDC_ACM);
                break;
            case 0x0045:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.Serial_R3_CDC_ACM);
                break;
            default:
                device_name=Anduino_connect.getContextOfApplication().getString(R.string.arduino_SA);
        }
        return device_name;
    }

    /**
     * Reports each product ID to the server until a post succeeds. The list is keyed by product ID
     * alone, so devices from different vendors that share a product ID count as one entry.
     */
    private void device_detailsSend(UsbDevice device){
        // Lowercase hex without padding, for example "3d" for 0x003D. Stored entries use the same
        // form, so the comparison below matches like with like.
        String hex_value= Integer.toHexString(device.getProductId());
        shared_preference_service shared_preference=new shared_preference_service();
        String serial_deviceIDs=shared_preference.readString(Anduino_connect.getContextOfApplication(),"serial_devices","NO");
        // Sets the shared device_id as a side effect, with "NA" when none is stored.
        constant.device_id=shared_preference.readString(Anduino_connect.getContextOfApplication(),"device_id","NA");
        boolean device_not_listed=true;
        // "NO" marks that nothing has been stored yet. Every entry ends with ':', and the loop
        // depends on that: a string without one would make indexOf return -1 and substring throw.
        // Example: with "43:3d:" stored and hex "3d", the first token "43" fails to match, the
        // rest becomes "3d:", and the token "3d" matches.
        if(!serial_deviceIDs.equals("NO")){
            while (!serial_deviceIDs.equals("")){
                int index=serial_deviceIDs.indexOf(':');
                String substring=serial_deviceIDs.substring(0,index);

                if(substring.equals(hex_value)){
                    device_not_listed=false;
                    break;
                }
                else {
                    serial_deviceIDs=serial_deviceIDs.substring(index+1);
                }
            }
        }
        if(device_not_listed) {
            // org.json drops a key whose value is put as null, so a missing manufacturer or
            // product name leaves its key out. A JSONException is only printed, and the partly
            // filled object is still sent.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("requestType", "log_serial_device");
                jsonObject.put("device_id", constant.device_id);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    jsonObject.put("device_manufacturer", device.getManufacturerName());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    jsonObject.put("product_name", device.getProductName());
                }
                // Android 10 and later refuse the serial number of a device the app has no
                // permission for; the key is then left out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    try { jsonObject.put("serial_number", device.getSerialNumber()); } catch (SecurityException ignored) { }
                }
                            jsonObject.put("product_id", hex_value);
                            jsonObject.put("vendor_id",  Integer.toHexString(device.getVendorId()));
                            jsonObject.put("serial_device_id", Integer.toHexString(device.getDeviceId()));
                            jsonObject.put("device_protocol", device.getDeviceProtocol());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    jsonObject.put("device_version", device.getVersion());
                }
                            jsonObject.put("device_class", device.getDeviceClass());
                            jsonObject.put("device_sub_class",device.getDeviceSubclass());
                            jsonObject.put("describe_contents", device.describeContents());
                            jsonObject.put("serial_device_name", device.getDeviceName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The record is stored in the shared constant.jsonObject before the request starts;
            // the execute call passes only the URL and "POST".
            constant.jsonObject = jsonObject;
            // Any reply containing "OK" counts as success, and the ID is then appended. The list
            // is read again at that moment, so IDs added by other posts that finished in the
            // meantime are kept. With no success, the device is reported again on its next lookup.
            fetchAsyncData fetchASyncData = new fetchAsyncData((String res) ->{
                if (res.contains("OK")) {
                    String serial_deviceIDs1 = shared_preference.readString(Anduino_connect.getContextOfApplication(), "serial_devices", "NO");
                    if (serial_deviceIDs1.equals("NO")) {
                        // The first entry replaces the "NO" marker, giving, for example, "43:".
                        // Later entries are appended after the trailing colon.
                        shared_preference.writeString(Anduino_connect.getContextOfApplication(), "serial_devices", hex_value + ":");
                    } else {
                        shared_preference.writeString(Anduino_connect.getContextOfApplication(), "serial_devices", serial_deviceIDs1 + hex_value + ":");
                    }
                }
            });
            String URL = new constant().getaccountActivity_url();
            // The thread-pool executor lets this post run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            fetchASyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL, "POST");
        }

    }

}
