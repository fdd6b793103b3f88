/*
 * Stand-in for the maker's particle library (com.elvalia.particle), an animation renderer that is
 * not rebuilt here: the builder calls keep their values and emit draws nothing.
 */
package com.elvalia.particle;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ParticleSystem {
    final int maxParticles;
    final int drawableId;
    final long timeToLive;
    float minSpeedX, maxSpeedX, minSpeedY, maxSpeedY;
    float acceleration;
    int accelerationAngle;
    int minRotation, maxRotation;
    float rotationSpeed;
    long fadeOut;
    final List<ScaleModifier> modifiers = new ArrayList<>();

    public ParticleSystem(Activity activity, int maxParticles, int drawableId, long timeToLive) {
        this.maxParticles = maxParticles;
        this.drawableId = drawableId;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setSpeedByComponentsRange(float minSpeedX, float maxSpeedX, float minSpeedY, float maxSpeedY) {
        this.minSpeedX = minSpeedX;
        this.maxSpeedX = maxSpeedX;
        this.minSpeedY = minSpeedY;
        this.maxSpeedY = maxSpeedY;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    public ParticleSystem setInitialRotationRange(int minRotation, int maxRotation) {
        this.minRotation = minRotation;
        this.maxRotation = maxRotation;
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    public ParticleSystem setFadeOut(long fadeOut) {
        this.fadeOut = fadeOut;
        return this;
    }

    public ParticleSystem addModifier(ScaleModifier modifier) {
        modifiers.add(modifier);
        return this;
    }

    /** Would emit particles from the view; this stand-in draws nothing. */
    public void emit(View emitter, int particlesPerSecond) {
    }
}
