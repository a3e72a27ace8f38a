import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.OpenDialog;
import ij.measure.Calibration;
import ij.plugin.PlugIn;

import java.io.File;

/**
 * Imports a series of Scanco image files with Bio-Formats and calibrates the
 * resulting stack to mgHA/ccm using the calibration data stored in the
 * header of the chosen file.
 */
public class ScanCo100_BoneJ_Import implements PlugIn {

    @Override
    public void run(String s) {
        double offset, slope, scaling;
        final OpenDialog input = new OpenDialog("Choose a file");
        if (input.getPath() == null) return; // cancelled
        IJ.showStatus("Getting calibration data");
        ImagePlus ip1 = IJ.openImage(input.getPath());
        if (ip1 == null || ip1.getStringProperty("0029,1004") == null || ip1.getStringProperty("0029,1000") == null || ip1.getStringProperty("0029,1005") == null) {
            IJ.error("No calibration data in the chosen file");
            return;
        }
        slope = Double.parseDouble(ip1.getStringProperty("0029,1004")); //HU_Calibration_Slope
        scaling = Double.parseDouble(ip1.getStringProperty("0029,1000")); //Ch[0] Image_Scaler
        offset = Double.parseDouble(ip1.getStringProperty("0029,1005")); //HU_Calibration_Offset
        Calibration cal = ip1.getCalibration();
        ip1.close();
        IJ.showStatus("Opening image...");
        // The contains= filter is the file name after the last separator up to one character past
        // the last underscore, so only files sharing that prefix are grouped.
        IJ.run("Bio-Formats Importer", "open=["+input.getPath()+"] autoscale color_mode=Default group_files rois_import=[ROI manager] view=Hyperstack stack_order=XYCZT file_name contains=["+input.getPath().substring(input.getPath().lastIndexOf(File.separator)+1,input.getPath().lastIndexOf("_")+2)+"]");
        IJ.showStatus("Calibrating image...");

        // Bio-Formats leaves the imported stack as the current image, so it is read back from the
        // window manager.
        ip1 = WindowManager.getCurrentImage();
        // Stored values are signed shorts shifted by 32768 into ImageJ's unsigned 16-bit range, so
        // the intercept subtracts that shift; value = offset + slope/scaling * (pixel - 32768).
        double[] coefficients = {(offset - (slope/scaling * 32768)),slope/scaling};
        cal.setImage(ip1);
        cal.setFunction(Calibration.STRAIGHT_LINE,coefficients,"mgHA/ccm");
        ip1.setCalibration(cal);
        IJ.showStatus("Calibration finished");
    }
}
