package com.rd.xpkuisdk.manager;

/**
 * Settings of the camera's face sticker panel, handed to FaceuHandler. No setting is read yet.
 */
public class FaceUConfiguration {
}
