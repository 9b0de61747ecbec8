/*
 * Defines the scene log name on top of the shared base log constants.
 */
package com.iflytek.edu.apm.scenecollect;

import com.iflytek.edu.log.bizbase.EDUBaseConstant;

public class EDUSceneLogConstant extends EDUBaseConstant {
    public static final String SCENE_LOG_NAME = "scene";
}
