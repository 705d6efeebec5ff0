/*
 * Downloads configuration for a user and app and reacts to the outcome. download registers this
 * loader as a callback on the ConfigDownloader and then executes a request. When statusChanged
 * reports a successful download that carries sensor settings, the error alarm is updated from
 * those settings and the whole result is written to the file named in the constructor, inside the
 * given directory. All other statuses are ignored.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

import java.io.File;

public class ConfigSettingsLoader implements IConfigSettingsStatusCallback {
    public static final String SETTINGS_FILE_NAME = "sense-config.json";
    private final String mFilename;
    private final File mDirectory;
    private final ConfigFileWriter mConfigFileWriter;
    private final PeriodicServiceScheduler mPeriodicServiceScheduler;

    public ConfigSettingsLoader(ConfigFileWriter configFileWriter,
                                PeriodicServiceScheduler periodicServiceScheduler,
                                File directory,
                                String filename) {
        mConfigFileWriter = configFileWriter;
        mFilename = filename;
        mDirectory = directory;
        mPeriodicServiceScheduler = periodicServiceScheduler;
    }

    public void download(String userId, String appId, ConfigDownloader configDownloader) {
        // Registration comes before execute, so this loader is already listening when the
        // downloader reports.
        configDownloader.addCallback(this);
        makeCall(userId, appId, configDownloader);
    }

    protected void makeCall(String userId, String appId, ConfigDownloader configDownloader) {
        ConfigDownloadRequest request = new ConfigDownloadRequest(userId, appId);
        configDownloader.execute(request);
    }

    @Override
    public void statusChanged(ConfigSettingsStatusResult newResult) {
        // If the config was downloaded, update the alarms and save a copy to local storage
        if (newResult.getStatus().equals(ConfigSettingsStatus.DOWNLOAD_SUCCESS) && newResult.getSensorConfigSettings().isPresent()) {
            updateAlarms(newResult.getSensorConfigSettings().get());
            saveNewConfiguration(newResult);
        }
    }

    private void updateAlarms(SensorConfigSettings sensorConfigSettings) {
        mPeriodicServiceScheduler.updateErrorAlarm(new ConfigFileReader(), sensorConfigSettings);
    }

    private void saveNewConfiguration(ConfigSettingsStatusResult newResult) {
        // The target file is mFilename inside mDirectory, both taken from the constructor rather
        // than from SETTINGS_FILE_NAME.
        File fileToWrite = new File(mDirectory, mFilename);
        mConfigFileWriter.write(fileToWrite, newResult);
    }
}
