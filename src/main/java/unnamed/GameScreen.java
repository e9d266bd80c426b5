/*
 * Draws and drives one player's view of a four-seat tile-linking game on an 8x8 grid, and relays
 * its moves, scores and items to the server. The game phase lives in the static gameState. Server
 * messages reaching handleMessage, menu commands and the network replies delivered to onResponse
 * move it between waiting, ready, playing and results. While playing, the thread started by
 * startLoop steps Board and repaints about every 50 ms. paint draws corners, players and tiles in
 * full only when backgroundDrawn is false; otherwise paintBoard repaints just the cursor, link
 * markers, counters, timer and overlays. Requests go through postRequest onto one Timer, and
 * onResponse handles their results while holding lock.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class GameScreen extends BaseCanvas implements Runnable,ResponseListener{
    /**
     * Set by restart and cleared by clearFinished; while true, canStart returns false and canLeave
     * returns true whatever the state.
     */
    public static boolean finished = false;		//结束
    public static boolean backgroundDrawn = false;		//背景是否已绘制
    public static boolean dataReady = false;	//数据是否准备就绪
    /**
     * Rank per seat index 0-3, filled from message 2006; 1 is first place, and the results screen
     * lists seats by rank from 1 to 4.
     */
    public static final int[] ranks = {0,0,0,0};	//排名
    /**
     * Score per seat from message 2006, shown with a leading "+" when positive.
     */
    public static final int[] scores = {0,0,0,0};	//得分
    /**
     * Overwritten from w1..w4 by message 2010 and raised by one in message 2006 for each seat
     * ranked first.
     */
    public static final int[] wins = {0,0,0,0};	//玩家胜利次数
    /**
     * Set per seat by message 2021 and cleared by message 2006 and by startPlay; a true flag draws
     * sprite 708 beside that seat's avatar.
     */
    public static final boolean[] played = {false, false, false, false};

    public static Main main;

    public static Command exitCommand;
    public static Command startCommand;
    public static Command statusCommand;
    public static Command chatCommand;
    public static Command backCommand;
    public static Command selectCommand;

    private static boolean stopped = false;
    private final Timer timer = new Timer();

    /**
     * onResponse holds this monitor while it handles a reply.
     */
    public static final Object lock = new Object();
    //当前状态:0-准备,1-游戏中,3-对局结束,-1-等待服务器返回的游戏数据,-2-等待对方开始
    public static int gameState = -1;
    /**
     * Guards startLoop against a second thread; clearing it ends run and makes cannotDraw stop all
     * painting.
     */
    public static boolean running = false;

    public static int mode = 0;

    //0-光标,1-物品栏,2-选择目标
    private static byte cursorMode = 0;

    /**
     * One-based seat number from Board.nextTarget: drawTargetPicker compares it with j+1, and it
     * is sent as "p" in request 106.
     */
    private static byte selectedTarget = 0;

    public static String statusText = "";

    public static byte pendingCard = -1;
    public static byte pendingItem = -1;

    /**
     * Per-seat value starting at 64 and replaced by the "n" of message 2002; it is drawn beside
     * other players' avatars and in the target picker.
     */
    public static final int[] barValues = {64,64,64,64};
    /**
     * Counts run frames while frozen; each 20 frames takes one from Board.freezeCount.
     */
    public static byte frameCounter = 0;

    /**
     * Indexed by item id from Board.itemSlots[slot][0] or Board.currentItem; handleKey applies ids
     * 0, 1 and 3 to the player directly and asks for a target for the others.
     */
    public static final String[] itemNames={"重排","消牌","加牌(对)","加时","暂停(对)"};

    /**
     * Set when drawEvent draws link markers, so the next paintBoard first repaints the two 22x22
     * areas saved in prevFirst/prevSecond to erase them.
     */
    public static boolean markersDrawn = false;
    /** 是否需要重新绘制边框和玩家信息 */
    public static boolean redrawBoard = true;

    /**
     * Top-left pixels of the last two markers, four pixels up and left of each tile origin
     * (col*13+4).
     */
    public static int prevFirstX,prevFirstY,prevSecondX,prevSecondY;

    /**
     * RGB per Board.linePhase 0-4 for link segments; at phase 4 drawSegment ignores this and
     * paints the background colour.
     */
    public static final int[][] pieceColors = {
            {210, 210, 0},
            {255, 255, 255},
            {255, 255, 255},
            {210, 210, 0},
            {0, 128, 128}
    };

    /**
     * Row 0 is the player's own avatar at the bottom left; rows 1-3 take the other seats in seat
     * order along the right edge.
     */
    public static final int[][] avatarPositions = {
            {4, 111},
            {111, 10},
            {111, 41},
            {111, 72}
    };

    /**
     * Where drawNumber puts each avatar slot's number: Board.tilesLeft for slot 0, barValues for
     * the others.
     */
    public static final int[][] barPositions = {
            {20, 113},
            {113, 26},
            {113, 57},
            {113, 88}
    };

    /**
     * Origins of the four frame sprites drawn by drawCorners; drawTimer also redraws sprite 616 at
     * row 1 beneath the countdown.
     */
    public static final int[][] cornerPositions = {
            {4, 0},
            {0, 108},
            {0, 0},
            {108, 0}
    };

    public void onIdle(int keyCode) {
    }

    /**
     * Applies a server status only from -1, -2, 3 or 0, so a status message during play (state 1)
     * is ignored; e.g. "1" in state 0 becomes 1 and forces a full redraw. A non-numeric string
     * makes parseInt throw.
     */
    public void setState(String gameStateString) {
        //判断可设置状态
        if(gameState==-1||gameState==-2||gameState==3||gameState==0){
            gameState=Integer.parseInt(gameStateString);
            backgroundDrawn=false;
            repaint();
        }
    }

    /**
     * Moves any waiting or finished state to 0; state 1 is left alone.
     */
    public void markReady() {
        if(gameState==-1||gameState==-2||gameState==3)gameState=0;
    }

    /**
     * Nothing is drawn until Main reports ready and the client is connected with the loop running.
     */
    public void paint(Graphics g) {
        if(!main.isReady())return;	//等待开始
        if(cannotDraw())return;

        if(!backgroundDrawn){
            //绘制边角图
            drawCorners(g);
            // While frozen or during effect 4, the board area is filled with the background colour
            // so no tiles show.
            if((Board.itemActive&&Board.effectType==4)||Board.freezeCount>0){
                //清空背景
                g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
                g.setColor(69,206,252);
                g.fillRect(4, 4, 104, 104);
            }else{
                //绘制骨牌
                drawTiles(g, 4, 4, 104, 104);
            }
        }
        // backgroundDrawn false means the next paint redraws corners, players and tiles in full.
        // Many handlers clear it to force that.
        backgroundDrawn=true;

        //绘制棋盘
        paintBoard(g);

        //第一次等待服务器发送游戏数据的字符串
        if(gameState==-1){
            BaseCanvas.drawMessage(g, "..请稍候..", Main.screenWidth/2, Main.screenHeight/2);
        }else if(gameState==3){
            if(!Board.timedOut){
                //对局结果

                BaseCanvas.drawPanel(g, Main.screenWidth, Main.screenHeight);

                // playerIndex is a one-based seat string; e.g. "2" gives index 1 into ranks and
                // scores.
                int myIndex=Integer.parseInt(GameClient.playerIndex)-1;

                //标题信息区域
                g.setColor(255, 0, 0);

                //胜利者信息
                if(ranks[myIndex]==1){
                    g.drawString("恭喜！赢得第"+Main.rankNames[ranks[myIndex]]+"名", 64, 23, Graphics.TOP|Graphics.HCENTER);
                }else{
                    g.drawString("你获得第"+Main.rankNames[ranks[myIndex]]+"名", 64, 23, Graphics.TOP|Graphics.HCENTER);
                }
                //玩家得分
                g.drawString("得分:"+(scores[myIndex]>0?"+":"")+scores[myIndex], 64, 43, Graphics.TOP|Graphics.HCENTER);

                // Rows start at y 70 and move down 27 per opponent; the outer loop over ranks 1-4
                // orders the list, the inner loop finds seats holding that rank, and the player's
                // own seat and empty seats are skipped.
                int py=70;
                g.setColor(0,0,255);
                for(int i=1;i<=4;i++){
                    for(int j=0;j<4;j++){
                        if(ranks[j]!=i)continue;
                        if(j!=myIndex){
                            if(GameClient.seats!=null){
                                String[] seat=(String[])GameClient.seats.getSeat(Integer.parseInt(GameClient.roomId),j+1);
                                if(seat!=null){
                                    String[] userinfo =(String[])GameClient.users.get(seat[0]);
                                    if(userinfo!=null){
                                        // userinfo[11] holds the avatar index; sprite frames are
                                        // one-based, hence the +1.
                                        Sprites.draw(g, 11, Integer.parseInt(userinfo[11])+1, -3, py, Graphics.TOP|Graphics.LEFT);
                                    }else{
                                        Sprites.draw(g, 11, 1, -3, py, Graphics.TOP|Graphics.LEFT);
                                    }
                                    if(played[j])Sprites.draw(g, 708, -1, 7, py+15, Graphics.TOP|Graphics.LEFT);
                                    //用户名
                                    String username = "无名";
                                    if(userinfo!=null){
                                        username = userinfo[1];
                                        // Names longer than four characters are cut to four and
                                        // followed by "..".
                                        if(username.length()>4)
                                            username = username.substring(0, 4)+"..";
                                    }
                                    g.drawString("<"+i+">"+username+(scores[j]>0?" +":" ")+scores[j], 24,py, Graphics.TOP|Graphics.LEFT);
                                    py+=27;
                                }
                            }
                        }
                    }
                }
            }else{
                //超时
                BaseCanvas.drawPanel(g,Main.screenWidth, Main.screenHeight);
                g.drawString("超时！你失败了！", 64, 55, Graphics.TOP|Graphics.HCENTER);
            }

        }else if(gameState==-2){
            BaseCanvas.drawMessage(g, "..等待对方开始..", Main.screenWidth/2, Main.screenHeight/2);
        }else if(gameState==0){
            BaseCanvas.drawPanel(g, Main.screenWidth, Main.screenHeight);
            // Ready-screen list of seated players, two text lines per player, advancing 12 and
            // then 15 pixels.
            int py=10;
            for(int i=0;i<4;i++){
                if(GameClient.seats==null)continue;
                String[] info=(String[])GameClient.seats.getSeat(Integer.parseInt(GameClient.roomId),i+1);
                if(info==null)continue;
                String[] userinfo = (String[])GameClient.users.get(info[0]);
                g.setColor(0,0,0);
                // A player whose userinfo[7] is "5" is drawn in grey.
                if(userinfo!=null&&userinfo[7].equals("5"))g.setColor(128,128,128);
                if(userinfo!=null){
                    Sprites.draw(g, 11, Integer.parseInt(userinfo[11])+1, 6, py, Graphics.TOP|Graphics.LEFT);
                }else{
                    Sprites.draw(g, 11, 1, 6, py, Graphics.TOP|Graphics.LEFT);
                }
                if(played[i])Sprites.draw(g, 708, -1, 11, py+10, Graphics.TOP|Graphics.LEFT);
                g.drawString(userinfo==null?"未知":userinfo[1], 24, py, Graphics.TOP|Graphics.LEFT);
                py+=12;
                g.drawString((userinfo==null?"0":userinfo[2])+"分", 24, py, Graphics.TOP|Graphics.LEFT);
                g.drawString("胜率:"+(userinfo==null?"0":userinfo[5]+"%"), 65, py, Graphics.TOP|Graphics.LEFT);
                py+=15;
            }
        }
        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        //显示工具按钮
        if(GameClient.pendingMessages.size()>0){
            // The pending-message icon shows only outside play.
            if(gameState!=1)Sprites.draw(g, 210, -1, Main.screenWidth-21, Main.screenHeight-3, Graphics.BOTTOM|Graphics.LEFT);
        }
        main.drawOverlay(Main.screenWidth,Main.screenHeight,g);
    }

    /**
     * # and * always go to Main; other keys are dropped while userStatus is 6. The repaint is
     * serviced at once so the key's effect shows before returning.
     */
    protected void keyPressed(int keyCode){
        if(keyCode == KEY_POUND)main.onPoundKey();
        else if(keyCode == KEY_STAR)main.onStarKey();
        else if(GameClient.userStatus==6)return;
        else handleKey(keyCode);
        repaint();
        serviceRepaints();
    }

    /**
     * Only builds the commands; updateCommands must run before any of them appear on the screen.
     */
    public GameScreen() {
        backCommand = new Command("返回",Command.BACK,2);
        selectCommand = new Command("选定",Command.SCREEN,1);
        exitCommand = new Command("退出",Command.SCREEN,3);
        startCommand = new Command("开始", Command.SCREEN,1);
        statusCommand = new Command("玩家情况",Command.SCREEN,7);
        chatCommand = new Command("聊天",Command.SCREEN,8);
    }

    /**
     * Removes all four commands first so repeated calls never add duplicates; status 6 gets no
     * Start command.
     */
    public void updateCommands() {
        removeCommand(exitCommand);
        removeCommand(startCommand);
        removeCommand(statusCommand);
        removeCommand(chatCommand);
        if(GameClient.userStatus==6){
            addCommand(exitCommand);
            addCommand(statusCommand);
            addCommand(chatCommand);
        }else{
            addCommand(startCommand);
            addCommand(exitCommand);
            addCommand(statusCommand);
            addCommand(chatCommand);
        }
    }

    public void onMessage(String message, boolean confirm) {
    }

    /**
     * Exit is ignored while waiting. Leaving before the game ends asks for confirmation under tag
     * "leavegame" unless status is 6; otherwise it posts action 103 and stops the loop.
     */
    public void commandAction(Command c, Displayable d) {

        if(c==exitCommand&&!isWaiting()){
            if (!canLeave()&& GameClient.userStatus!=6){
                main.showConfirm("确认", "游戏尚未结束将会被双倍扣分是否强行退出游戏", "是","否", "leavegame", false,10);
            }else{
                Main.instance.showWaiting("..正在退出游戏..");
                postRequest(103, null);
                stopLoop();
            }
        }
        if(c==startCommand){
                // Start is refused during play, after restart or after a time-out; the menu is
                // refreshed in both cases.
                if (canStart())sendStart();
                else main.showAlert("", "等待游戏结束，现在不能开始！_1");
                main.refreshMenu();
        }
        if(c==statusCommand) {
            Main.infoTab=0;
            main.showPlayerInfo();
        }
        if(c==chatCommand){
            Main.infoTab=1;
            main.prepareChat();
            main.showChat();
        }
    }

    /**
     * Clearing backgroundDrawn makes the next paint redraw the full board.
     */
    public void setMain(Main m){main=m;backgroundDrawn=false;}

    /**
     * tileKinds 16 puts the special-tile threshold used by the drawing methods at 16-5 = 11:
     * values 11 and above come from sprite 610, frame value-11+1, so 13 draws frame 3.
     */
    public void resetBoard(){
        Board.tileKinds = 16;
        mode=1;
        Board.reset();
    }

    /**
     * The running flag keeps a second call from starting another thread.
     */
    public void startLoop(){
        if(!running){
            running=true;
            new Thread(this).start();
        }
    }

    public void stopLoop(){
        running=false;
    }

    /**
     * State -1 shows the "please wait" message until a 2010 status arrives and setState replaces
     * it.
     */
    public void requestInit(){
        gameState=-1;
        GameClient.request("gameinidata", null, null);
    }

    public void postRequest(int action, Hashtable data) {
        // The request runs on the screen's one Timer thread after 1 ms so the caller never blocks
        // on the network. The result comes back through onResponse, with the action code as the tag.
        timer.schedule(new NetTask(this, NetTask.GAME_REQUEST, action + "", data), 1);
    }

    /**
     * True when disconnected or the loop is stopped; paint and handleMessage then do nothing.
     */
    public boolean cannotDraw() {
        return !GameClient.connected || !running;
    }

    /**
     * Action codes match those given to postRequest: 50 sends a score, 101 starts, 102 ends and
     * fetches end data, 103 leaves, 104 fetches end data, 105 sends message 2023 and 106 sends an
     * item. Replies 50 and 106 are dropped if play has ended since the request.
     */
    public void onResponse(int type, String tag, Hashtable data) {
        if (type == NetTask.GAME_REQUEST) {
            int action = Integer.parseInt(tag);
            synchronized (lock) {
                if (action == 50) {
                    if (gameState==1) {
                        sendScore(Integer.parseInt((String) data.get("s")));
                    }
                } else if(action==101) {
                    GameClient.startGame();
                } else if(action==102) {
                    GameClient.endGame();
                    GameClient.request("gameenddata", null, null);
                } else if(action==103) {
                    GameClient.leaveGame(true);
                } else if(action==104) {
                    GameClient.request("gameenddata", null, null);
                } else if(action==105){
                    GameClient.send("2023?p="+GameClient.playerIndex+"\n",9999);
                } else if(action==106) {
                    if(gameState==1){
                        sendPlayerCard(Integer.parseInt((String) data.get("p")),Integer.parseInt((String) data.get("i")));
                    }
                }
            }
        }
    }

    /**
     * Each pass aims at 50 ms: a pass taking 12 ms sleeps 38, and one over 50 ms does not sleep.
     * Outside play it forces a full redraw and sleeps an extra 200 ms. Any exception only ends
     * that pass, and the loop stops when the client dies, shutdown runs or stopLoop clears
     * running.
     */
    public void run() {
        while (GameClient.alive && !stopped && running) {
            try {
                long startMs = System.currentTimeMillis();
                if(gameState==1&&GameClient.userStatus!=6){
                    Board.update(this);
                    repaint();
                    serviceRepaints();
                    if(Board.playing){
                        // elapsedTicks counts frames since the last pick; drawTimer turns it into
                        // seconds.
                        Board.elapsedTicks++;
                        // While frozen, freezeCount drops by one every 20 frames, so it counts
                        // seconds. When it reaches 0, the full redraw brings the hidden tiles back.
                        if(Board.freezeCount>0){
                            frameCounter++;
                            if(frameCounter>=20){
                                frameCounter=0;
                                Board.freezeCount--;
                                if(Board.freezeCount<=0)backgroundDrawn=false;
                            }
                        }
                    }
                }else{
                    // Outside play every pass repaints the whole screen, so lobby and result
                    // changes show without other triggers.
                    backgroundDrawn=false;
                    repaint();
                    serviceRepaints();
                    System.gc();
                    try{
                        Thread.sleep(200);
                    }catch(Exception e){}
                }
                System.gc();
                long endTime = System.currentTimeMillis() - startMs;
                if(50-endTime>0)Thread.sleep(50-endTime);
            } catch (Exception ex) {}
        }
    }

    //发送道具
    public void sendPlayerCard(int p,int id){
        // Sends the item id and one-based target seat as message 2022 when connected.
        if(!GameClient.connected)return;
        GameClient.send("2022?i="+id+"&p="+p+"\n",9999);
    }

    //发送分数信息
    public void sendScore(int s){
        // Sends this player's score with its seat as message 2002 when connected.
        if(!GameClient.connected)return;
        GameClient.send("2002?n="+s+"&p="+GameClient.playerIndex+"\n",9999);
    }

    //消息处理
    public void handleMessage(int action,String msg){
        // Dispatches server message codes: 2010 state and wins, 2021 seat played, 2022 item used,
        // 2023 player finished or game over, 2006 final ranks, 2002 a seat's value. Nothing is
        // handled while cannotDraw is true.
        if(cannotDraw())return;

        if(action==2010){
            String status=Protocol.getParam(msg, "s");
            // A missing or empty status is treated as "0", the ready state.
            if(status==null||status.equals("")){
                status="0";
            }
            setState(status);
            wins[0]=Integer.parseInt(Protocol.getParam(msg,"w1"));
            wins[1]=Integer.parseInt(Protocol.getParam(msg,"w2"));
            wins[2]=Integer.parseInt(Protocol.getParam(msg,"w3"));
            wins[3]=Integer.parseInt(Protocol.getParam(msg,"w4"));
            dataReady = true;
        }else if(action==2021){
            String up=Protocol.getParam(msg,"p");
            if(up!=null&&up.equals("")==false){
                int playerid=Integer.parseInt(up);
                // "p" is a one-based seat, so "3" sets played[2].
                played[playerid-1]=true;
            }
            markDirty();
        }else if(action==2022){
            //其他玩家使用道具
            String c=Protocol.getParam(msg,"i");
            String up=Protocol.getParam(msg,"p");
            // The item id is recorded even when aimed at someone else; only a target equal to this
            // player's seat starts the effect animation.
            Board.currentItem=Byte.parseByte(c);
            if(up!=null&&up.equals(GameClient.playerIndex)){	//判断目标是否为自己
                Board.itemActive=true;	//显示道具效果
                Board.effectType=1;		//道具效果类型
            }
        }else if(action==2023){
            //玩家完成
            String up=Protocol.getParam(msg,"p");
            String ov=Protocol.getParam(msg,"o");
            if(up!=null) {
                // Marks the seat finished so drawPlayers shows sprite 618 on its avatar.
                Board.finishedPlayers[Integer.parseInt(up) - 1] = true;
            }
            // "o" equal to "1" ends play; action 102 then tells GameClient the game ended and asks
            // for end data.
            if(ov!=null&&ov.equals("1")){	//游戏结束
                Board.gameOver=true;
                postRequest(102,null);
                Board.playing=false;
            }
            backgroundDrawn=false;
            repaint();
            serviceRepaints();
        }else if(action==2006){
            //胜利排名
            System.err.println(msg);
            // Ranks arrive as a list of w/s pairs in seat order; e.g. entry 2 with w=1 and s=30
            // sets ranks[2]=1 and scores[2]=30 and adds one to wins[2].
            for(int i=0;i<4;i++){
                played[i]=false;
                Board.finishedPlayers[i]=false;
            }
            Board.timedOut=false;
            Vector v=Protocol.parseList(msg,new String[]{"w","s"});
            for(int i=0;i<v.size();i++){
                String[] value=(String[])v.elementAt(i);
                if(value!=null){
                    ranks[i]=Integer.parseInt(value[0]);
                    scores[i]=Integer.parseInt(value[1]);
                    if(ranks[i]==1)wins[i]++;
                }
            }
            dataReady=true;
            gameState=3;
            // Switching to state 3 shows the results, and action 104 requests the end data.
            postRequest(104,null);
            repaint();
            serviceRepaints();
        }else if(action==2002){
            String score=Protocol.getParam(msg,"n");
            String up=Protocol.getParam(msg,"p");
            if(score!=null&&up!=null){
                // "p" is one-based, so p=4 with n=20 sets barValues[3] to 20.
                barValues[Integer.parseInt(up)-1]=Integer.parseInt(score);
                dataReady=true;
            }
            backgroundDrawn=false;
            repaint();
            serviceRepaints();
        }
    }

    public void markDirty(){
        backgroundDrawn = false;
    }

    /**
     * Marks the round finished so Start stays refused, then resets the board and waits for fresh
     * game data.
     */
    public void restart(){
        finished = true;
        resetBoard();
        requestInit();
    }

    /**
     * Clears finished so canStart can allow a new game, and forces a full redraw.
     */
    public void clearFinished(int code){
        backgroundDrawn=false;
        finished = false;
        repaint();
    }

    public boolean isWaiting(){
        return gameState==-1||gameState==-2;
    }

    /**
     * Start is allowed only from ready or results, and not after restart or a time-out.
     */
    public boolean canStart(){
        return (gameState==0||gameState==3)&&!finished&&!Board.timedOut;
    }

    /**
     * Leaving without a penalty prompt is allowed outside play or after restart.
     */
    public boolean canLeave(){
        return gameState==0||gameState==3||gameState==-2||finished;
    }

    /**
     * State -2 shows "waiting for the other side" until a server status replaces it.
     */
    public void sendStart(){
        postRequest(101,null);
        gameState=-2;
        backgroundDrawn=false;
        repaint();
    }

    public void stop(){}

    public void onUnload(){}

    /**
     * Unlike restart, leaves finished unchanged and repaints at once.
     */
    public void reset(){
        resetBoard();
        requestInit();
        backgroundDrawn=false;
        repaint();
        serviceRepaints();
    }

    /**
     * Ignored while waiting for first data or already in states 1 or 2. Otherwise it clears the
     * played and finished flags, enters state 1 so run starts stepping Board, and starts the
     * board.
     */
    public void startPlay(){
        Board.timedOut=false;
        if(gameState==-1||gameState==1||gameState==2){
            return;
        }
        resetBoard();
        for(int i=0;i<4;i++){
            played[i]=false;
            Board.finishedPlayers[i]=false;
        }
        gameState=1;
        backgroundDrawn=false;
        Board.startGame();
        repaint();
        serviceRepaints();
    }

    /**
     * stopped is static, so every run loop ends; after cancel the Timer accepts no further
     * requests.
     */
    public void shutdown(){
        //停止游戏循环
        stopped=true;
        timer.cancel();
    }

    protected void hideNotify() {}
    /**
     * A full redraw restores the board when the screen is shown again.
     */
    protected void showNotify(){
        markDirty();
        repaint();
        serviceRepaints();
    }

    //绘制数字
    private void drawNumber(Graphics g,int number,int x,int y,int w,boolean sm){
        // Digits go into the array least significant first and are drawn most significant first, 7
        // pixels apart and centred in width w. E.g. 42 stores {2,4}, length 1, and with w 15
        // starts at x+(15-14)/2 = x. Zero draws one "0"; a negative number draws nothing.
        byte[] numbers = new byte[3];
        byte length = -1;
        byte index;
        if(number != 0){
            while(number > 0){
                ++length;
                if(number >= 10){
                    numbers[length] = (byte)(number - (number/10)*10);
                }else{
                    numbers[length] = (byte)number;
                }
                number=(byte)(number/10);
            }
        }else{
            length = 0;
            numbers[0] = 0;
        }
        for(index=length;index>=0;--index){
            int x1=x+(w-((length+1)*7))/2;
            Sprites.draw(g, 612, numbers[index]+1, x1 + (length - index) * 7, y, 0);
        }

        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
    }

    private void drawTimer(Graphics g){
        // The clip keeps the redraw inside the 20x20 timer corner.
        g.setClip(108,111, 20, 20);
        Sprites.draw(g, 616, -1, cornerPositions[1][0], cornerPositions[1][1], 0);
        // 600 frames map to 30 seconds; e.g. 300 ticks give 30-15 = 15. Past 619 ticks the value
        // turns negative and drawNumber draws nothing.
        int d=30-Board.elapsedTicks*30/600;
        if(d>=30)d=30;
        drawNumber(g, d, 108, 111,20,false);
        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
    }

    /**
     * Keys do nothing during an item effect or freeze. Key 1 toggles between the grid cursor and
     * the item bar, and directions wrap on the 8x8 grid or the five item slots.
     */
    public void handleKey(int keyCode){
        if(Board.itemActive||Board.freezeCount>0)return;
        if (keyCode == KEY_NUM1) {
            if(cursorMode==0)cursorMode=1;
            else if(cursorMode==1)cursorMode=0;
            backgroundDrawn=false;
        }

        switch(getGameAction(keyCode)){
            case UP:
                if(cursorMode==0){
                    Board.cursorRow--;
                    if(Board.cursorRow<0)Board.cursorRow=7;
                }else if(cursorMode==2){
                    // In target mode, up and down step through other seats using Board.nextTarget.
                    selectedTarget=(byte)Board.nextTarget(selectedTarget, false);
                }
                break;
            case LEFT:
                if(cursorMode==0){
                    Board.cursorCol--;
                    if(Board.cursorCol<0)Board.cursorCol=7;
                }else if(cursorMode==1){
                    if(Board.selectedSlot==0)Board.selectedSlot=4;
                    else Board.selectedSlot--;
                }
                break;
            case RIGHT:
                if(cursorMode==0){
                    Board.cursorCol++;
                    if(Board.cursorCol>=8)Board.cursorCol=0;
                }else if(cursorMode==1){
                    if(Board.selectedSlot==4)Board.selectedSlot=0;
                    else Board.selectedSlot++;
                }
                break;
            case DOWN:
                if(cursorMode==0){
                    Board.cursorRow++;
                    if(Board.cursorRow>=8)Board.cursorRow=0;
                }else if(cursorMode==2){
                    selectedTarget=(byte)Board.nextTarget(selectedTarget, true);
                }
                break;
            case FIRE:
                if(cursorMode==0){
                    if(Board.canPick()&&Board.pick()){
                        // A successful pick resets elapsedTicks, restarting the countdown.
                        Board.elapsedTicks=0;
                        Board.commitPick();
                    }
                    backgroundDrawn=false;
                }else if(cursorMode==1){
                    //特殊道具
                    if(Board.itemSlots[Board.selectedSlot][0]==-1){
                        // An empty slot (id -1) just closes the item bar.
                        cursorMode=0;
                        backgroundDrawn=false;
                    }else{
                        if(Board.itemSlots[Board.selectedSlot][0]==0
                                ||Board.itemSlots[Board.selectedSlot][0]==1
                                ||Board.itemSlots[Board.selectedSlot][0]==3){
                            // Items 0, 1 and 3 act on this player at once with effect type 1,
                            // which applies the item when its animation ends.
                            Board.currentItem=Board.itemSlots[Board.selectedSlot][0];
                            Board.itemSlots[Board.selectedSlot][1]--;
                            Board.itemActive=true;
                            Board.effectType=1;
                            Board.consumeItem();
                            cursorMode=0;
                        }else{
                            //针对指定用户
                            selectedTarget=(byte)Board.nextTarget(4, true);
                            cursorMode=2;
                        }
                    }
                }else if(cursorMode==2){
                    Board.currentItem=Board.itemSlots[Board.selectedSlot][0];
                    Board.itemSlots[Board.selectedSlot][1]--;
                    Board.itemActive=true;
                    // Effect type 2 animates the item leaving, and request 106 tells the server
                    // the item and the chosen target seat.
                    Board.effectType=2;
                    Board.consumeItem();
                    cursorMode=0;
                    Hashtable params=new Hashtable();
                    params.put("p", selectedTarget+"");
                    params.put("i", Board.currentItem+"");
                    postRequest(106,params);

                    backgroundDrawn=false;
                }
                break;
        }
    }

    /**
     * Draws one anti-diagonal, the cells whose row plus column equals rank (0-14). E.g. rank 9
     * covers (2,7), (3,6) through (7,2). Empty cells (-1) are skipped, and special tiles use
     * sprite 610 as in drawTiles.
     */
    private void drawCardRow(Graphics g, byte rank){
        if(rank<8){
            byte rx;
            int px=0;
            for(rx=rank,px=0;rx>=0;rx--,px++){
                if(Board.grid[px][rx]==-1){
                    continue;
                }else if(Board.grid[px][rx]>=Board.tileKinds-5){
                    Sprites.draw(g, 610, Board.grid[px][rx]-(Board.tileKinds-5)+1, rx*13+4, 4+px*13, 0);
                }else{
                    Sprites.draw(g, 602, Board.grid[px][rx]+1, rx*13+4, px*13+4, 0);
                }
            }
        }else{
            byte rx;
            int px;
            for(rx=7,px=(byte)(rank-8+1);px<=7;rx--,px++){
                if(Board.grid[px][rx]==-1){
                    continue;
                }else if(Board.grid[px][rx]>=Board.tileKinds-5){
                    Sprites.draw(g, 610, Board.grid[px][rx]-(Board.tileKinds-5)+1, rx*13+4, 4+px*13, 0);
                }else{
                    Sprites.draw(g, 602, Board.grid[px][rx]+1, rx*13+4, 4+px*13, 0);
                }
            }
        }
        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
    }

    /**
     * Only slots with a count above zero are drawn, 15 pixels apart from x 34, with the item icon
     * and its count to the right.
     */
    private void drawCounts(Graphics g){
        for(int i=0;i<5;i++){
            if(Board.itemSlots[i][1]>0){
                Sprites.draw(g, 610, Board.itemSlots[i][0]+1, 34+i*15, 112, 0);
                Sprites.draw(g, 619, Board.itemSlots[i][1]+1, 34+i*15+13, 117, 0);
            }
        }
    }

    /**
     * Order matters: old markers are erased and corners redrawn first, then the cursor or freeze
     * count, counters, item effect, item menu and timer. The target picker comes last so it covers
     * everything else.
     */
    public void paintBoard(Graphics g){
        if (markersDrawn) {
            g.setClip(prevFirstX, prevFirstY, 22, 22);
            drawTiles(g, prevFirstX, prevFirstY, 22, 22);
            g.setClip(prevSecondX, prevSecondY, 22, 22);
            drawTiles(g, prevSecondX, prevSecondY, 22, 22);
            drawCorners(g);
            markersDrawn = false;
        }

        if (redrawBoard) {
            drawCorners(g);
            redrawBoard = false;
        }

        // During effect 4 neither cursor nor freeze count is drawn; while frozen, the remaining
        // seconds replace the cursor.
        if (!Board.itemActive || Board.effectType != 4) {
            if (Board.freezeCount > 0) {
                g.setColor(69, 206, 252);
                g.fillRect(50, 46, 30, 30);
                drawNumber(g, Board.freezeCount, 50, 46, 20, false);
            } else if (cursorMode == 0) {
                drawSelector(g);
            }
        }

        drawCounts(g);

        if (Board.itemActive) {
            drawEvent(g);
        }

        if (cursorMode == 1) {
            drawItemMenu(g);
        }

        //绘制时间
        drawTimer(g);

        //绘制目标选定界面
        drawTargetPicker(g);
    }

    /**
     * 绘制玩家信息
     */
    private void drawPlayers(Graphics g) {
        // Expects GameClient.seats to be set. The player's own seat always uses slot 0 and shows
        // Board.tilesLeft; the others fill slots 1-3 in seat order and show barValues. E.g. as
        // seat 3, seats 1, 2 and 4 take slots 1, 2 and 3.
        int slotIndex = 1;
        for (int j = 0; j < 4; j++) {
            String[] playerData = (String[]) GameClient.seats.getSeat(Integer.parseInt(GameClient.roomId), j + 1);
            if (playerData != null) {
                String[] userInfo = (String[]) GameClient.users.get(playerData[0]);
                if (userInfo != null) {
                    if (j == Integer.parseInt(GameClient.playerIndex) - 1) {
                        Sprites.draw(g, 11, Integer.parseInt(userInfo[11]) + 1, avatarPositions[0][0], avatarPositions[0][1], Graphics.LEFT | Graphics.TOP);
                        drawNumber(g, Board.tilesLeft, barPositions[0][0], barPositions[0][1], 15, true);
                        if (played[j]) {
                            Sprites.draw(g, 708, -1, avatarPositions[0][0] + 10, avatarPositions[0][1] + 15, Graphics.LEFT | Graphics.TOP);
                        } else if (Board.finishedPlayers[j]) {
                            Sprites.draw(g, 618, -1, avatarPositions[0][0] + 10, avatarPositions[0][1] + 15, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        Sprites.draw(g, 11, Integer.parseInt(userInfo[11]) + 1, avatarPositions[slotIndex][0], avatarPositions[slotIndex][1], Graphics.LEFT | Graphics.TOP);
                        drawNumber(g, barValues[j], barPositions[slotIndex][0], barPositions[slotIndex][1], 15, true);
                        if (played[j]) {
                            Sprites.draw(g, 708, -1, avatarPositions[slotIndex][0] + 10, avatarPositions[slotIndex][1] + 15, Graphics.LEFT | Graphics.TOP);
                        } else if (Board.finishedPlayers[j]) {
                            Sprites.draw(g, 618, -1, avatarPositions[slotIndex][0] + 10, avatarPositions[slotIndex][1] + 15, Graphics.LEFT | Graphics.TOP);
                        }
                        slotIndex++;
                    }
                }
            }
        }
    }

    /**
     * 绘制目标选定界面
     */
    private void drawTargetPicker(Graphics g) {
        // Lists the other seated players 25 pixels apart starting at y 28, and draws a red frame
        // around the avatar of the selected one.
        if (cursorMode == 2) {
            BaseCanvas.drawPanel(g, Main.screenWidth, Main.screenHeight);
            g.drawString("给谁使用", 14, 55, Graphics.TOP | Graphics.LEFT);
            int drawIndex = 0;
            for (int j = 0; j < 4; j++) {
                String[] seat = (String[]) GameClient.seats.getSeat(Integer.parseInt(GameClient.roomId), j + 1);
                if (seat == null) continue;
                String[] userInfo = (String[]) GameClient.users.get(seat[0]);
                if (userInfo != null && j != Integer.parseInt(GameClient.playerIndex) - 1) {
                    drawNumber(g, barValues[j], 80, 28 + drawIndex * 25, 15, true);
                    Sprites.draw(g, 11, Integer.parseInt(userInfo[11]) + 1, 56, 28 + drawIndex * 25 - 2, Graphics.LEFT | Graphics.TOP);
                    if (j == selectedTarget - 1) {
                        g.setColor(255, 0, 0);
                        drawFrame(54, 28 + drawIndex * 25 - 4, 20, 20, 1, g);
                    }
                    drawIndex++;
                }
            }
        }
    }

    /**
     * The frame corners are drawn before the player info that sits over them.
     */
    private void drawCorners(Graphics g){
        Sprites.draw(g, 614, -1, cornerPositions[0][0], cornerPositions[0][1], Graphics.LEFT|Graphics.TOP);
        Sprites.draw(g, 615, -1, cornerPositions[2][0], cornerPositions[2][1], Graphics.LEFT|Graphics.TOP);
        Sprites.draw(g, 616, -1, cornerPositions[1][0], cornerPositions[1][1], Graphics.LEFT|Graphics.TOP);
        Sprites.draw(g, 617, -1, cornerPositions[3][0], cornerPositions[3][1], Graphics.LEFT|Graphics.TOP);

        drawPlayers(g);
    }

    /**
     * Fills the rectangle with the background colour, then redraws every grid cell it touches;
     * cells are 13 pixels from pixel 4. E.g. x 31, width 13 gives columns 2 to 3, since 31-4 = 27
     * and the end 40 rounds up to 4. Ranges are capped at 8, and the grid is indexed [row][col].
     */
    private void drawTiles(Graphics g, int x, int y, int width, int height){
        g.setColor(69,206,252);
        g.fillRect(x<4?4:x, y<4?4:y, width, height);

        int startCol=(x-4)/13;
        int startRow=(y-4)/13;

        int endCol=x+width-4;
        endCol=endCol%13==0?endCol/13:(endCol+13)/13;
        if(endCol>8)endCol=8;

        int endRow=y+height-4;
        endRow=endRow%13==0?endRow/13:(endRow+13)/13;
        if(endRow>8)endRow=8;
        //渲染元素
        for(int r=startRow;r<endRow;r++){
            for(int c=startCol;c<endCol;c++){
                if(Board.grid[r][c]==-1)continue;
                else{
                    int rx=c*13+4;
                    int ry=r*13+4;
                    if(Board.grid[r][c]>=Board.tileKinds-5){
                        Sprites.draw(g, 610, Board.grid[r][c]-(Board.tileKinds-5)+1, rx, ry, 0);
                    }else{
                        Sprites.draw(g, 602, Board.grid[r][c]+1, rx, ry, 0);
                    }
                }
            }
        }
        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
    }

    private void drawEvent(Graphics g){
        // Type 0 animates a link until linePhase reaches 4. Types 1 and 2 show six frames
        // (effectFrame 0-5) of a moving item icon, and type 4 shows Board.effectMode continuously.
        switch(Board.effectType){
            case 0:
                markersDrawn = true;
                drawMarkers(g);
                drawTrail(g);
                // When the link finishes, it is cleared. 100 cleared tiles end the game through
                // action 102; otherwise the board is shuffled if no moves remain, and linkPath is
                // reset to -1.
                if(Board.linePhase==4){
                    Board.linePhase=0;
                    Board.clearLink();
                    Board.linkTimer = 0;
                    if(Board.clearedCount>=100){
                        Board.gameOver = true;
                        gameState = -1;
                        postRequest(102, null);
                        Board.playing = false;
                    }else if(Board.hasMoves()==false){
                        Board.shuffle();
                    }
                    for (int i=0;i<4; i++){
                        for (int j=0; j<2; j++){
                            Board.linkPath[i][j] = -1;
                        }
                    }
                }
                break;
            case 1:
                if(Board.effectFrame<=5){
                    drawEffect(g, 1);
                    Board.effectFrame++;
                    break;
                }
                Board.linePhase=0;
                Board.clearLink();
                Board.effectFrame=0;
                // Only type 1 applies the item, after the animation and followed by a full redraw.
                Board.applyItem(Board.currentItem);
                backgroundDrawn=false;
                repaint();
                serviceRepaints();
                break;
            case 2:
                if(Board.effectFrame<=5){
                    drawEffect(g, 2);
                    Board.effectFrame++;
                    break;
                }
                Board.linePhase=0;
                Board.clearLink();
                Board.effectFrame=0;
                break;
            case 4:
                drawEffect(g,Board.effectMode);
                break;
            default:break;
        }
    }

    private void drawItemMenu(Graphics g){
        // Clearing backgroundDrawn restores the board under the menu once it closes.
        backgroundDrawn = false;
        // Outlines the selected slot and shows its item name in a box above the bar.
        if(Board.selectedSlot!=-1){
            g.setColor(255,0,0);
            g.drawRoundRect(34+Board.selectedSlot*15,112,17,17,3,3);
            g.setColor(0,0,0);
            g.fillRect(34,85,50,19);
            g.setColor(255,255,255);
            g.fillRect(35,86,48,17);
            g.setColor(0,0,0);
            byte ix=Board.itemSlots[Board.selectedSlot][0];
            if(ix!=-1){
                g.drawString(itemNames[ix], 59, 87, Graphics.TOP|Graphics.HCENTER);
            }
        }
    }

    /**
     * Clearing backgroundDrawn makes the next full paint remove the effect box. The icon moves
     * from (115,6) by (-10,+4) per frame for type 1, reaching (65,26) at frame 5, or by (-12,+10)
     * for type 2, reaching (55,56).
     */
    private void drawEffect(Graphics g,int eff){
        backgroundDrawn=false;
        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        g.setColor(0,0,0);
        g.fillRect(34,85,80,20);
        g.setColor(255,255,255);
        g.fillRect(34,86,78,18);
        g.setColor(0,0,0);
        if(Board.currentItem!=-1){
            g.drawString("道具["+itemNames[Board.currentItem]+"]", 73, 86, Graphics.TOP|Graphics.HCENTER);
        }
        if(eff==1){
            Sprites.draw(g, 610, Board.currentItem+1, 115-10*Board.effectFrame,6+4*Board.effectFrame, 0);
        }else if(eff==2){
            Sprites.draw(g, 610, Board.currentItem+1, 115-12*Board.effectFrame,6+10*Board.effectFrame, 0);
        }
    }

    /**
     * Only corners inside 0-7 are drawn and saved for erasing; sprite 605 uses frame linePhase+1.
     */
    private void drawMarkers(Graphics g){
        int type=Board.linePhase;
        int x=Board.firstX;
        int y=Board.firstY;
        if(x>=0&&x<=7&&y>=0&&y<=7){
            Sprites.draw(g, 605, type+1, x*13+4-4, y*13+4-4, 0);
            prevFirstX=x*13+4-4;
            prevFirstY=y*13+4-4;
        }
        x=Board.secondX;
        y=Board.secondY;
        if(x>=0&&x<=7&&y>=0&&y<=7){
            Sprites.draw(g, 605, type+1, x*13+4-4, y*13+4-4, 0);
            prevSecondX=x*13+4-4;
            prevSecondY=y*13+4-4;
        }
    }

    /**
     * Rows 0 and 1 of linkPath are the two linked tiles, and rows 2 and 3 are optional turns,
     * absent when (-1,-1). So the path is one, two or three straight segments.
     */
    private void drawTrail(Graphics g){
        byte x1,y1,x2,y2,x3,y3,x4,y4;
        x1=Board.linkPath[0][0];
        y1=Board.linkPath[0][1];
        x2=Board.linkPath[1][0];
        y2=Board.linkPath[1][1];

        if(Board.linkPath[2][0]==-1&&Board.linkPath[2][1]==-1){
            drawSegment(g,x1,y1,x2,y2);
        }else if(Board.linkPath[3][0]==-1&&Board.linkPath[3][1]==-1){
            x3=Board.linkPath[2][0];
            y3=Board.linkPath[2][1];
            drawSegment(g,x1, y1, x3, y3);
            drawSegment(g, x3, y3, x2, y2);
        }else{
            x3=Board.linkPath[2][0];
            y3=Board.linkPath[2][1];
            x4=Board.linkPath[3][0];
            y4=Board.linkPath[3][1];
            drawSegment(g, x1, y1, x3, y3);
            drawSegment(g, x3, y3, x4, y4);
            drawSegment(g, x4, y4, x2, y2);
        }
    }

    /**
     * Grid positions become cell centres, col*13+11, e.g. column 2 at 37. A coordinate of -1 lies
     * outside the board and lands at pixel 3. Lines are 2 pixels thick, and horizontal ones get 2
     * extra pixels so corners meet. At phase 4 the line is painted in background colour inside its
     * own clip. Diagonal pairs draw nothing.
     */
    private void drawSegment(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(pieceColors[Board.linePhase][0], pieceColors[Board.linePhase][1], pieceColors[Board.linePhase][2]);
        int px1=x1*13+4+7;
        int px2=x2*13+4+7;
        int py1=y1*13+4+7;
        int py2=y2*13+4+7;
        px1+=x1==-1?5:0;
        px2+=x2==-1?5:0;
        py1+=y1==-1?5:0;
        py2+=y2==-1?5:0;

        if(y1==y2){
            if(x1>x2){
                if(Board.linePhase==4){
                    g.setColor(69,206,252);
                    g.setClip(px2, py2, px1-px2+2, 2);
                    g.fillRect(px2, py2, px1-px2+2, 2);
                }else g.fillRect(px2, py2, px1-px2+2, 2);
            }else{
                if(Board.linePhase==4){
                    g.setColor(69,206,252);
                    g.setClip(px1, py1, px2-px1+2, 2);
                    g.fillRect(px1, py1, px2-px1+2, 2);
                }else g.fillRect(px1, py1, px2-px1+2, 2);
            }
        }else if(x1==x2){
            if(y1>y2){
                if(Board.linePhase==4){
                    g.setColor(69,206,252);
                    g.setClip(px2, py2, 2, py1-py2);
                    g.fillRect(px2, py2, 2, py1-py2);
                }else g.fillRect(px2, py2, 2, py1-py2);
            }else{
                if(Board.linePhase==4){
                    g.setColor(69,206,252);
                    g.setClip(px1, py1, 2, py2-py1);
                    g.fillRect(px1, py1, 2, py2-py1);
                }else g.fillRect(px1, py1, 2, py2-py1);
            }
        }
    }

    /**
     * Draws a 2-pixel-thick rectangle, dotted only for type 0, and always leaves the stroke solid.
     */
    private void drawFrame(int x, int y, int w, int h, int type, Graphics g){
        if(type==0){
            g.setStrokeStyle(Graphics.DOTTED);
        }
        g.drawRect(x, y, w-1, h-1);
        g.drawRect(x+1, y+1, w-3, h-3);
        g.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Pixel of the cursor frame drawn last; drawSelector repaints the tiles there before drawing
     * the new frame.
     */
    public static int cursorDrawX=4;
    public static int cursorDrawY=4;

    private void drawSelector(Graphics g){
        // A selected tile gets its 19x19 area repainted and sprite 603 drawn over it, and
        // redrawBoard makes the next paint redraw corners and player info.
        if (Board.selectedX!=-1&&Board.selectedY!=-1){
            redrawBoard = true;
            g.setClip(Board.selectedX*13+4-2, Board.selectedY*13+4-2, 19, 19);
            drawTiles(g, Board.selectedX*13+4-2, Board.selectedY*13+4-2, 19, 19);
            Sprites.draw(g, 603, Board.selectedKind+1, Board.selectedX*13+4-2, Board.selectedY*13+4-2, 0);
        }
        int x=Board.cursorCol*13;
        int y=Board.cursorRow*13;
        // Erases the previous cursor frame by redrawing the tiles under it, then records the new
        // position for the next call.
        g.setClip(cursorDrawX, cursorDrawY, 13, 13);
        drawTiles(g, cursorDrawX, cursorDrawY, 13, 13);
        g.setColor(255,255,0);
        drawFrame(x+4, y+4, 13, 13, 1,  g);
        cursorDrawX=x+4;
        cursorDrawY=y+4;
    }
}
