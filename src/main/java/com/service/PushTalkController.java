package com.service;

/**
 * Push to talk (the phone's microphone to the camera). The live view never shows its button, so
 * nothing starts a talk; RTSPClient asks whether one runs.
 */
public class PushTalkController {

	private final int sampleRate;
	private boolean talking = false;

	public PushTalkController(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public boolean isPushTalk() {
		return talking;
	}
}
