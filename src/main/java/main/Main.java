/*
 * Starts the game as a MIDlet: startApp builds the GameScreen, connects GameClient and shows the
 * screen with its loop running. The screen calls back into the one static instance for the waiting
 * overlay, the # and * keys, confirm dialogs, alerts and the player and chat forms. Each form
 * shown here sends its commands to commandAction, which first puts the game screen back and then
 * acts only on a confirmed leave or a sent chat line.
 */
package main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.GameClient;
import unnamed.GameScreen;

/** 程序入口: 进入游戏房间; 服务器地址取自 MIDlet 属性 Server-Host */
public class Main extends MIDlet implements CommandListener {
    /**
     * Set in the constructor; Board and GameClient reach the MIDlet and its screen through this
     * field.
     */
    public static Main instance;
    public static final int screenWidth = 128;
    public static final int screenHeight = 127;
    public static int infoTab = 0;	//0-玩家情况,1-聊天
    public static final String[] rankNames = {"", "一", "二", "三", "四"};

    public GameScreen screen;
    /**
     * Set only at the end of a startApp whose connection succeeded; isReady reports it.
     */
    private boolean ready = false;
    /**
     * drawOverlay paints this text as a centred box; null draws nothing.
     */
    private String waitingText;
    /**
     * A yes in commandAction leaves the game only when this is "leavegame".
     */
    private String confirmTag;
    private Command yesCommand;
    private Command noCommand;
    private final Command sendCommand = new Command("发送", Command.OK, 1);
    private TextField chatField;
    private final Vector chatLines = new Vector();	//已读的聊天

    public Main() {
        instance = this;
    }

    protected void startApp() {
        screen = new GameScreen();
        screen.setMain(this);
        // On a failed connection the MIDlet ends before any screen is shown, and ready stays
        // false.
        try {
            GameClient.connect(screen);
        } catch (IOException e) {
            e.printStackTrace();
            notifyDestroyed();
            return;
        }
        screen.updateCommands();
        // MicroEmulator calls showNotify before it sets the current screen, and GameScreen's
        // showNotify repaints the current screen at once: a plain screen goes first.
        Display.getDisplay(this).setCurrent(new Form(""));
        Display.getDisplay(this).setCurrent(screen);
        screen.startLoop();
        screen.requestInit();
        ready = true;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        screen.shutdown();
    }

    public boolean isReady() {
        return ready;
    }

    public void drawOverlay(int w, int h, Graphics g) {
        if (waitingText != null) BaseCanvas.drawMessage(g, waitingText, w / 2, h / 2);
    }

    public void onPoundKey() {
        screen.commandAction(GameScreen.chatCommand, screen);
    }

    public void onStarKey() {
        screen.commandAction(GameScreen.statusCommand, screen);
    }

    /**
     * The yes and no commands are new each time and kept in fields so commandAction can tell which
     * was pressed; the tag decides what a yes does.
     */
    public void showConfirm(String title, String text, String yes, String no, String tag, boolean b, int n) {
        Form form = new Form(title);
        form.append(text);
        yesCommand = new Command(yes, Command.OK, 1);
        noCommand = new Command(no, Command.BACK, 2);
        form.addCommand(yesCommand);
        form.addCommand(noCommand);
        confirmTag = tag;
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    public void showWaiting(String text) {
        waitingText = text;
        screen.repaint();
        // serviceRepaints makes the box appear before the caller goes on, such as the leave
        // request posted right after it in commandAction.
        screen.serviceRepaints();
    }

    public void showAlert(String title, String text) {
        Display.getDisplay(this).setCurrent(new Alert(title, text, null, AlertType.INFO), screen);
    }

    public void refreshMenu() {
        screen.updateCommands();
    }

    public void showPlayerInfo() {
        Form form = new Form("玩家情况");
        // Seats are numbered 1 to 4 for the lookup while GameScreen.wins is indexed from 0. Empty
        // seats and users not yet received are skipped, so the form can hold fewer than four
        // lines.
        for (int i = 0; i < 4; i++) {
            String[] seat = (String[]) GameClient.seats.getSeat(Integer.parseInt(GameClient.roomId), i + 1);
            String[] info = seat == null ? null : (String[]) GameClient.users.get(seat[0]);
            if (info != null) {
                form.append(info[1] + " " + info[2] + "分 胜率:" + info[5] + "% 胜:" + GameScreen.wins[i] + "\n");
            }
        }
        show(form);
    }

    /** 未读的聊天移入已读 */
    public void prepareChat() {
        // Locking the vector keeps GameClient's reader thread from adding a message between the
        // copy and the clear, which would drop it unread.
        synchronized (GameClient.pendingMessages) {
            for (int i = 0; i < GameClient.pendingMessages.size(); i++) {
                chatLines.addElement(GameClient.pendingMessages.elementAt(i));
            }
            GameClient.pendingMessages.removeAllElements();
        }
    }

    public void showChat() {
        Form form = new Form("聊天");
        for (int i = 0; i < chatLines.size(); i++) form.append(chatLines.elementAt(i) + "\n");
        chatField = new TextField("", "", 50, TextField.ANY);
        form.append(chatField);
        form.addCommand(sendCommand);
        show(form);
    }

    private void show(Form form) {
        form.addCommand(GameScreen.backCommand);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        // Runs for every command, including no and back.
        Display.getDisplay(this).setCurrent(screen);
        if (c == yesCommand && "leavegame".equals(confirmTag)) {
            showWaiting("..正在退出游戏..");
            screen.postRequest(103, null);
            screen.stopLoop();
        } else if (c == sendCommand && chatField.getString().length() > 0) {
            // Newlines become spaces because each protocol message ends at a newline.
            String text = chatField.getString().replace('\n', ' ');
            GameClient.send("3001?m=" + text + "\n", 9999);
            chatLines.addElement("我:" + text);
        }
    }
}
