import javax.microedition.lcdui.Image;

/**
 * Plays the actions of one SpriteFrames set: an action is a list of (frame id, duration) steps.
 * The clock advances one tick per draw. At the end of its last step an action starts over and
 * stays marked as ended until setAction starts an action again.
 */
public final class ScriptRunner {
    SpriteFrames data;
    int action;
    int step;
    int frameTime;
    int currentFrame;
    private boolean ended;

    public ScriptRunner(SpriteFrames data) {
        this.data = data;
    }

    private int stepCount(int a) {
        return a >= 0 && a < data.actionStepCounts.length ? data.actionStepCounts[a] & 0xFF : 0;
    }

    private int frameId(int a, int i) {
        return stepCount(a) > 0 ? data.getStepFrame(a, i) : 0;
    }

    // Returns false when restart is false and the action is already playing.
    public boolean setAction(int a, boolean restart) {
        if (!restart && a == action) {
            return false;
        }
        action = a;
        step = 0;
        frameTime = 0;
        ended = stepCount(a) == 0;
        currentFrame = frameId(a, 0);
        return true;
    }

    // Draws the current frame, then advances the clock one tick.
    public void draw(Image image, int x, int y) {
        // action may have been written directly, so the step is checked against it here.
        int count = stepCount(action);
        if (step >= count) {
            step = 0;
            frameTime = 0;
        }
        currentFrame = frameId(action, step);
        data.drawFrame(image, x, y, currentFrame);
        if (count == 0) {
            ended = true;
        } else if (++frameTime >= data.actionSteps[action][(step << 1) + 1]) {
            frameTime = 0;
            if (++step >= count) {
                step = 0;
                ended = true;
            }
        }
    }

    // Draws with the image of the set that this runner's data belongs to.
    public void draw(Image[] images, int x, int y) {
        int index = 0;
        while (index < SceneManager.anims.length - 1 && SceneManager.anims[index] != data) {
            index++;
        }
        draw(images[index], x, y);
    }

    // Box of part k of the current frame, in a shared array.
    public int[] getRect(int x, int y, int part) {
        return data.computeDrawBox(x, y, frameId(action, step < stepCount(action) ? step : 0), part);
    }

    public boolean inRange(int from, int to) {
        return from <= action && action <= to;
    }

    public boolean finished(int from, int to) {
        return inRange(from, to) && ended;
    }

    public boolean notRunning(int from, int to) {
        return !inRange(from, to) || ended;
    }
}
