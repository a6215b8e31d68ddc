/*
 * Forwards the MIDlet lifecycle to one GameScreen canvas: the first start creates it, applies any
 * JAD language property and shows it, later starts and pauses send show or hide notifications, and
 * destroy calls exitGame(3).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NBCskiMIDlet extends MIDlet {
	public GameScreen gameScreen;

	// 首次启动时创建游戏画布并应用 JAD 中的语言设置;从暂停恢复时通知画布
	public final void startApp() {
		if(gameScreen == null){
			gameScreen = new GameScreen(this);
			String language = getAppProperty("language");
			if (language != null) {
				GameScreen.setLanguage(language);
			}
			Display.getDisplay(this).setCurrent(gameScreen);
		}else{
			gameScreen.showNotify();
		}
	}

	public final void destroyApp(boolean unconditional) {
		gameScreen.exitGame(3);
	}

	public final void pauseApp() {
		gameScreen.hideNotify();
	}
}
