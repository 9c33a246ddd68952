/**
 * The castle and towns (mode 3) and the field stage (mode 5).
 */
public class BattleScene extends BaseScreen {

    public BattleScene(GameCanvas game) {
        this.game = game;
    }

    public void render() {
    }

    public void onKey(int keyCode) {
    }

    public void onEnter() {
    }

    public int getState() {
        if (active) {
            return 3;
        }
        return 2;
    }

    public void setState(int state) {
        active = true;
        tickCount = state;
    }
}
