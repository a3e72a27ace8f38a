import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Imports a series of Scanco image files as a virtual stack, converts each
 * slice to mgHA/ccm using the calibration data stored in the header of the
 * chosen file and writes the results to a Calibrated_Output folder.
 */

public class ScanCo100_Overwrite_Import implements PlugIn {

    @Override
    public void run(final String s) {
        double offset, slope, scaling;

        final OpenDialog input = new OpenDialog("Choose a file");
        if (input.getPath() == null) return; // cancelled
        try {
            Files.createDirectories(Paths.get(input.getDirectory() + "/Calibrated_Output/"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        IJ.showStatus("Getting calibration data");
        ImagePlus ip1 = IJ.openImage(input.getPath());
        if (ip1 == null || ip1.getStringProperty("0029,1004") == null || ip1.getStringProperty("0029,1000") == null || ip1.getStringProperty("0029,1005") == null) {
            IJ.error("No calibration data in the chosen file");
            return;
        }
        slope = Double.parseDouble(ip1.getStringProperty("0029,1004")); //HU_Calibration_Slope
        scaling = Double.parseDouble(ip1.getStringProperty("0029,1000")); //Ch[0] Image_Scaler
        offset = Double.parseDouble(ip1.getStringProperty("0029,1005")); //HU_Calibration_Offset
        IJ.showStatus("Opening image...");
        // The filter keeps the file name from after the last separator to one character past the
        // last underscore, grouping files with that prefix.
        IJ.run("Bio-Formats Importer", "open=["+input.getPath()+"] use_virtual_stack color_mode=Default group_files view=Hyperstack stack_order=XYCZT file_name contains=["+input.getPath().substring(input.getPath().lastIndexOf(File.separator)+1,input.getPath().lastIndexOf("_")+2)+"]");
        ImagePlus toClose = WindowManager.getCurrentImage();
        IJ.showStatus("Calibrating image...");
        // The output folder is stored as a preference as well as passed on, so the batch run
        // writes to Calibrated_Output.
        Prefs.set("batch.output", input.getDirectory() + "/Calibrated_Output/");
        // Each slice goes to 32-bit first so the multiply and add keep fractions; the add term
        // removes the 32768 shift that maps signed shorts into the unsigned range.
        IJ.run("Virtual Stack...", "output=["+input.getDirectory()+ "/Calibrated_Output/] output_format=TIFF text1=[run(\"32-bit\");\nrun(\"Multiply...\", \"value="+(slope/scaling)+" stack\");\nrun(\"Add...\", \"value="+(offset - (slope/scaling * 32768))+" stack\");\n]");
        // The calibrated output takes the spatial scale of the header image, which stays open
        // until now for this copy.
        WindowManager.getCurrentImage().copyScale(ip1);
        IJ.showStatus("Calibration finished");
        ip1.close();
        toClose.close();
    }
}
