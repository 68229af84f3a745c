/*
 * Creates one of each configuration with the service and returns that same object from every
 * getter, so a field the host sets through a getter is what every later reader sees. The final
 * fields mean no configuration object is ever replaced, only changed in place.
 */
package com.rd.xpkuisdk.manager;

/**
 * Holds the SDK's configurations. The host changes their fields in place.
 */
public class XpkSdkService {
    private final UIConfiguration uiConfiguration = new UIConfiguration();
    private final ExportConfiguration exportConfiguration = new ExportConfiguration();
    private final CameraConfiguration cameraConfiguration = new CameraConfiguration();
    private final CompressConfiguration compressConfiguration = new CompressConfiguration();
    /**
     * Has no fields, so this object holds no settings.
     */
    private final FaceUConfiguration faceUConfiguration = new FaceUConfiguration();

    public UIConfiguration getUiConfiguration() {
        return uiConfiguration;
    }

    public ExportConfiguration getExportConfiguration() {
        return exportConfiguration;
    }

    public CameraConfiguration getCameraConfig() {
        return cameraConfiguration;
    }

    public CompressConfiguration getCompressConfiguration() {
        return compressConfiguration;
    }

    public FaceUConfiguration getFaceUConfig() {
        return faceUConfiguration;
    }
}
