package com.dalrinor.ringtonemotorola;

/**
 * The AudioService the soundboard screens bind with the action
 * "com.dalrinor.ringtonemotorola.soundboard.action.START".
 */
public class SoundboardService extends AudioService {
}
