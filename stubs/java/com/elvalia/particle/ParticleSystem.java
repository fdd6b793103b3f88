/*
 * Stand-in for the maker's particle library (com.elvalia.particle), an animation renderer that is
 * not rebuilt here: the builder calls return the system and emit draws nothing.
 */
package com.elvalia.particle;

import android.app.Activity;
import android.view.View;

public class ParticleSystem {

    public ParticleSystem(Activity activity, int maxParticles, int drawableId, long timeToLive) {
    }

    public ParticleSystem setSpeedByComponentsRange(float minSpeedX, float maxSpeedX, float minSpeedY, float maxSpeedY) {
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        return this;
    }

    public ParticleSystem setInitialRotationRange(int minRotation, int maxRotation) {
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        return this;
    }

    public ParticleSystem setFadeOut(long fadeOut) {
        return this;
    }

    public ParticleSystem addModifier(ScaleModifier modifier) {
        return this;
    }

    /** Would emit particles from the view; this stand-in draws nothing. */
    public void emit(View emitter, int particlesPerSecond) {
    }
}
