/**
 * Holds one board-game participant's position, money, cards and turn state, and advances it one
 * tick per call through a stage machine run by updateState or updateStateLite. Each stage value
 * selects a branch. The branches cover rolling, stepping across the isometric tile grid with
 * moveTowardTarget, and settling the landing tile through buying, upgrading, rent, chance or card
 * events. Others handle card menus and passing the turn to the next unit. All shared state lives
 * in the GameCanvas: its pieces, prices, map, key flags, units array, selectedUnit and dayNumber
 * are read and written here. Key flags are cleared as they are consumed, so one press acts once.
 */
public class Unit extends Soldier{

private GameCanvas world;
	/**
	 * Pixel destination of the current one-tile step; moveTowardTarget walks x and y toward it and
	 * treats reaching it as the end of the step.
	 */
	public int targetX,targetY;
	public int money;
	/**
	 * Count held of each of the ten card kinds; the index is the selectedItem value that the card
	 * menus switch on.
	 */
	public int[] cardCounts;
	/**
	 * moveState 0 means idle between tiles and 1 means mid-step; events and menus also write 3, 9,
	 * 10 and 12. stepCount is reused as a tick delay in stages 6 and 7 and as the number of turns
	 * left in stages 9 and 10.
	 */
	public int moveState,stepCount,tickCount;
	/**
	 * Countdown and branch selector for updateActions: phase 0 finishes a card-0 attack, phase 10
	 * follows a triggered mine.
	 */
	public int actionCounter,actionPhase;
	/**
	 * Selects the updateState branch; the value 3 marks a bankrupt unit, which turn hand-over
	 * skips and hasEnoughBankrupt counts.
	 */
	public int stage;
	/**
	 * Set to 0, 1 or 2 by outcomes; gains and free passes use 1, most losses and waiting turns use
	 * 2.
	 */
	public int displayMode;
	public int moveSteps;
	private int payment; //过路费
	public String message="";
	public String caption;
	/**
	 * Stage entered after a stage 14 or 15 message is acknowledged with the select key.
	 */
	public int nextStage;
	public boolean paused;
	/**
	 * Yes/no toggle for the stage 13 and 14 prompts; left or right flips it, and stage 7 resets it
	 * to true before walking.
	 */
	public boolean confirmChoice;
	/**
	 * Card index highlighted in the item menu, or -1 when no card is held.
	 */
	public int selectedItem=-1;
	public int candidateCount=0;
	/**
	 * Pixel coordinates of pieces offered as targets by card 0; cards 2, 5 and 8 use only
	 * candidateCount and candidateIndex.
	 */
	public int[] candidateX,candidateY;
	public int candidateIndex=0;
	/**
	 * Set to 1 while an affordable buy or upgrade prompt is shown, and reset to 0 in stage 6.
	 */
	public int confirmPending;
	public int hitFrame,turnCount;

	/**
	 * The unit starts at the given pixel position with the target equal to it, so no step is
	 * pending. It holds one of each card and 50000 money, and clearCandidates resets the candidate
	 * slots to -50.
	 */
	public Unit(GameCanvas parent,int type,int mX,int mY,int startStage,int direction){
		world=parent;
		this.type=type;
		this.displayMode=0;
		x=mX;
		y=mY;
		targetX=x;
		targetY=y;
		stepCount=0;
		tickCount=0;
		stage=startStage;
		facing=direction;
		cardCounts=new int[10];
		cardCounts[0]=1;
		cardCounts[1]=1;
		cardCounts[2]=1;
		cardCounts[3]=1;
		cardCounts[4]=1;
		cardCounts[5]=1;
		cardCounts[6]=1;
		cardCounts[7]=1;
		cardCounts[8]=1;
		cardCounts[9]=1;
		money=50000;
		actionCounter=0;
		actionPhase=0;
		paused=false;
		confirmChoice=true;
		candidateX=new int[20];
		candidateY=new int[20];
	clearCandidates();}

// 设置本轮移动步数，传入非正数时使用随机步数（1-6）
private void setMoveSteps(int step){
// nextInt()%6 lies in -5..5, so abs gives 0..5 and the roll is 1..6; a remainder of -4, for
// example, gives 5.
if(step<=0){
moveSteps=Math.abs(world.random.nextInt()%6)+1;
}else{
moveSteps=step;}}

// 处理单步移动逻辑
private void moveTowardTarget(){
// When idle, the next tile is chosen by keeping the current facing if that tile is open, else
// trying the two perpendicular directions in a fixed order, never reversing. Facing 0 steps by
// (-16,+8), 1 by (+16,-8), 2 by (+16,+8) and 3 by (-16,-8). If no direction is open, moveState
// stays 0.
if(moveState==0){
switch(facing){
case 0:
if(canMoveRight()){
moveState=1;
facing=0;
targetX=x-16;
targetY=y+8;
}else if(canMoveUp()){
moveState=1;
facing=3;
targetX=x-16;
targetY=y-8;
}else if(canMoveDown()){
moveState=1;
facing=2;
targetX=x+16;
targetY=y+8;
}
break;
case 1:
if(canMoveLeft()){
moveState=1;
facing=1;
targetX=x+16;
targetY=y-8;
}else if(canMoveUp()){
moveState=1;
facing=3;
targetX=x-16;
targetY=y-8;
}else if(canMoveDown()){
moveState=1;
facing=2;
targetX=x+16;
targetY=y+8;
}
break;
case 2:
if(canMoveDown()){
moveState=1;
facing=2;
targetX=x+16;
targetY=y+8;
}else if(canMoveRight()){
moveState=1;
facing=0;
targetX=x-16;
targetY=y+8;
}else if(canMoveLeft()){
moveState=1;
facing=1;
targetX=x+16;
targetY=y-8;
}
break;
case 3:
if(canMoveUp()){
moveState=1;
facing=3;
targetX=x-16;
targetY=y-8;
}else if(canMoveRight()){
moveState=1;
facing=0;
targetX=x-16;
targetY=y+8;
}else if(canMoveLeft()){
moveState=1;
facing=1;
targetX=x+16;
targetY=y-8;
}
break;
default:break;
}
}else if(moveState==1){
// Mid-step, x moves 4 pixels and y moves 2 pixels per call, clamped at the target, so one 16x8
// tile takes four calls; moveState returns to 0 only when both coordinates arrive.
if(x<targetX){
x+=4;
if(x>=targetX)
x=targetX;
}else if(x>targetX){
x-=4;
if(x<=targetX)
x=targetX;
}
if(y<targetY){
y+=2;
if(y>=targetY)
y=targetY;
}else if(y>targetY){
y-=2;
if(y<=targetY)
y=targetY;
}
if((x==targetX)&&(y==targetY))
moveState=0;
}}

public void buyLand(Piece land){
// The price is (500 + streetPrice*(level+1))/2; a street price of 1000 at level 0 gives 750. Money
// must strictly exceed it. Either way the turn moves on to stage 6, and ownership is stored as
// type+1.
if(money>(500+world.prices[land.street]*(land.level+1))/2){
money-=(500+world.prices[land.street]*(land.level+1))/2;
land.owner=type+1;
stage=6;
moveState=0;
}else{
stage=6;
moveState=0;
message=world.teamName(type)+"没钱买地";
}}

public void upgradeHouse(Piece land){
// The upgrade cost uses level+2: level 1 on a 1000 street costs (500+3000)/2 = 1750. The level is
// capped at 4.
if(money>(500+world.prices[land.street]*(land.level+2))/2){
money-=(500+world.prices[land.street]*(land.level+2))/2;
if(land.level<4)
land.level++;
stage=6;
moveState=0;
}else{
stage=6;
moveState=0;
message=world.teamName(type)+"没钱升级";
}}

public void payRent(Piece land){
// Unbuilt land costs half the street price. Otherwise rent sums (level*price>>1)+500 over every
// built piece the same owner holds on that street, so levels 1 and 2 on a 1000 street give
// 1000+1500 = 2500. Each counted piece gets status 11.
payment=0;
if(land.level!=0){
System.out.println("payMoney = "+payment);
for(int i=0;i<world.pieces.length;i++){
if((world.pieces[i].street==land.street)&&(world.pieces[i].level!=0)&&(world.pieces[i].owner==land.owner)){
payment+=(world.pieces[i].level*world.prices[land.street]>>1)+500;
System.out.println("payMoney1 = "+payment);
world.pieces[i].status=11;}}
}else{
payment=world.prices[land.street]/2;}
land.status=11;
// The amount moves from this unit to the owner; reaching zero or below bankrupts this unit.
money-=payment;
// owner stores the player index plus one, and 0 means unowned, so owner-1 indexes world.units.
world.units[land.owner-1].money+=payment;
System.out.println("Pay = "+payment);
System.out.println("Owner"+(land.owner-1)+" money = "+world.units[land.owner-1].money);
System.out.println("Player"+type+" money = "+money);
stage=6;
moveState=0;
if(this.money<=0)
declareBankrupt(this);
payment=0;}

/**
 * 宣告破產，回收所有地產
 */
private void declareBankrupt(Unit p){
// Stage 3 marks the unit bankrupt. Its land returns to unowned, and built pieces keep the former
// owner's number in subtype.
p.moveState=3;
p.stage=3;
for(int i=0;i<world.pieces.length;i++){
Piece property=world.pieces[i];
if(property.owner==(p.type+1)){
property.owner=0;
if(property.level>0){
property.subtype=p.type+1;}}}}

public void triggerChance(){
System.out.println("chance!");
// One of five events is picked by abs(nextInt())%5: move to map object 15 with a 3-5 turn wait,
// move to object 25 with a 3-5 turn wait, a fixed money change, or a street price drop or rise.
// The scans keep the last matching cell, placing the unit at x=16*(row-col), y=8*(row+col)-16.
switch(Math.abs(world.random.nextInt())%5){
case 0:
for(int i=0;i<world.map.columns;i++){
for(int j=0;j<world.map.rows;j++){
if(world.map.objects[j][i]==15){
x=16*j-16*i;
y=8*i+8*j-16;
System.out.println("Ill "+x+" , "+y);
switch(Math.abs(world.random.nextInt())%3){
case 0:
stepCount=3;
message=GameText.illnessTexts[0];
break;
case 1:
stepCount=4;
message=GameText.illnessTexts[1];
break;
case 2:
stepCount=5;
message=GameText.illnessTexts[2];
break;
default:break;}
// moveState and nextStage 9 send the acknowledged message into the stage 9 wait; case 1 below does
// the same with 10.
moveState=9;
nextStage=9;}
}}
break;
case 1:
for(int i=0;i<world.map.columns;i++){
for(int j=0;j<world.map.rows;j++){
if(world.map.objects[j][i]==25){
x=16*j-16*i;
y=8*i+8*j-16;
switch(Math.abs(world.random.nextInt())%3){
case 0:
stepCount=3;
message=GameText.accidentTexts[0];
break;
case 1:
stepCount=4;
message=GameText.accidentTexts[1];
break;
case 2:
stepCount=5;
message=GameText.accidentTexts[2];
break;
default:break;}
moveState=10;
nextStage=10;}
}}
break;
case 2:
// Cases 0-3 add money, and the rest subtract it; the amount is appended to the message text.
switch(Math.abs(world.random.nextInt())%9){
case 0:
money+=200;
message=GameText.bonusTexts[0]+200;
displayMode=1;
break;
case 1:
money+=500;
message=GameText.bonusTexts[1]+500;
displayMode=1;
break;
case 2:
money+=800;
message=GameText.bonusTexts[2]+800;
displayMode=1;
break;
case 3:
money+=1200;
message=GameText.bonusTexts[3]+1200;
displayMode=1;
break;
case 4:
money-=500;
message=GameText.bonusTexts[4]+500;
displayMode=2;
break;
case 5:
money-=100;
message=GameText.bonusTexts[5]+100;
displayMode=2;
break;
case 6:
money-=300;
message=GameText.bonusTexts[6]+300;
displayMode=2;
break;
case 7:
money-=600;
message=GameText.bonusTexts[7]+600;
break;
case 8:
money-=1000;
message=GameText.bonusTexts[8]+1000;
displayMode=2;
break;
default:break;}
nextStage=6;
moveState=0;
break;
case 3:
// Even days cut the chosen street's price by 50 and odd days by 100. The loop redraws index 0, so
// piece 0's street is chosen only through another piece on the same street.
if(world.dayNumber%2==0){
int rnd=0;
while(rnd==0){
rnd=Math.abs(world.random.nextInt())%world.pieces.length;}
for(int i=0;i<world.pieces.length;i++){
if(world.pieces[i].street==world.pieces[rnd].street)
world.pieces[i].status=11;}
world.prices[world.pieces[rnd].street]-=50;
message=GameText.landPriceTexts[0];
nextStage=6;
moveState=0;
}else{
int rnd=0;
while(rnd==0){
rnd=Math.abs(world.random.nextInt())%world.pieces.length;}
for(int i=0;i<world.pieces.length;i++){
if(world.pieces[i].street==world.pieces[rnd].street)
world.pieces[i].status=11;}
world.prices[world.pieces[rnd].street]-=100;
message=GameText.landPriceTexts[1];
nextStage=6;
moveState=0;}
break;
case 4:
// Rises mirror the drops: 60 on even days and 120 on odd days, with every piece on that street
// marked status 11.
if(world.dayNumber%2==0){
int rnd=0;
while(rnd==0){
rnd=Math.abs(world.random.nextInt())%world.pieces.length;}
for(int i=0;i<world.pieces.length;i++){
if(world.pieces[i].street==world.pieces[rnd].street)
world.pieces[i].status=11;}
world.prices[world.pieces[rnd].street]+=60;
message=GameText.landPriceTexts[2];
nextStage=6;
moveState=0;
}else{
int rnd=0;
while(rnd==0){
rnd=Math.abs(world.random.nextInt())%world.pieces.length;}
for(int i=0;i<world.pieces.length;i++){
if(world.pieces[i].street==world.pieces[rnd].street)
world.pieces[i].status=11;}
world.prices[world.pieces[rnd].street]+=120;
message=GameText.landPriceTexts[3];
nextStage=6;
moveState=0;}
break;
default:break;}}

public void drawCard(){
System.out.println("card");
// abs of nextInt()%10 gives 0..9, one index per card kind, and that card's count rises by one.
int rnd=Math.abs(world.random.nextInt()%cardCounts.length);
cardCounts[rnd]++;
message=new StringBuffer().append("得到 ").append(GameData.cardNames[rnd]).toString();
}

// 处理玩家选择卡牌菜单
public void handleItemMenu(){
// Left and right step to the previous or next card with a nonzero count, wrapping around. These
// loops need at least one held card, which updateState checks before entering stage 8. Select
// applies the highlighted card, and zero cancels to stage 0.
if(world.leftKey){
world.leftKey=false;
int i=selectedItem;
do{
i--;
if(i<0){
i=cardCounts.length-1;}
}while(cardCounts[i]<=0);
selectedItem=i;
}else if(world.rightKey){
world.rightKey=false;
int i=selectedItem;
do{
i++;
if(i>=cardCounts.length){
i=0;}
}while(cardCounts[i]<=0);
selectedItem=i;
}else if(world.selectKey){
world.selectKey=false;
switch(selectedItem){
case 0:
// Card 0 collects built type-2 pieces owned by others that lie inside the on-screen margins after
// the map offset is applied. These become targets for stage 11, and with none a notice is shown
// through stage 14.
candidateCount=0;
for(int i=0;i<world.pieces.length;i++){
Piece p=world.pieces[i];
if((p.x+world.map.offsetX>0)&&(p.y+world.map.offsetY>16)&&(p.x+world.map.offsetX<world.screenWidth-32)&&(p.y+world.map.offsetY<world.screenHeight-40)&&(p.type==2)&&(p.level>0)&&(p.owner!=(type+1))){
candidateX[candidateCount]=p.x;
candidateY[candidateCount]=p.y;
candidateCount++;
System.out.println(candidateCount);
}}
System.out.println(candidateCount);
candidateIndex=0;
stage=11;
if(candidateCount<=0){
selectedItem=-1;
candidateCount=0;
clearCandidates();
stage=14;
nextStage=0;
message=GameText.noticeTexts[0];
moveState=12;}
break;
case 1:
// Card 1 takes over the street piece under the unit for (level*price>>1)+500, which must be below
// money; own or unaffordable land shows a notice instead.
Piece p=world.findStreetFor(this);
if((p==null)){
message=GameText.noticeTexts[0];
stage=14;
nextStage=0;
moveState=12;
}else if(p.owner==(type+1)){
message=GameText.noticeTexts[1];
stage=14;
nextStage=0;
moveState=12;
}else if((p.level*world.prices[p.street]>>1)+500>=money){
message=GameText.noticeTexts[2];
stage=14;
nextStage=0;
moveState=12;
}else{
p.owner=(type+1);
money-=(p.level*world.prices[p.street]>>1)+500;
caption=GameText.claimTexts[type];
stage=0;
caption=GameText.actionTexts[type][selectedItem];
moveState=12;
cardCounts[1]--;}
break;
case 2:
// Card 2 offers six choices in stage 11, later turned into a fixed roll. Cards 2, 5 and 8 have
// their counts decremented only when a choice is made in handleTargetMenu.
candidateCount=6;
candidateIndex=0;
stage=11;
caption=GameText.actionTexts[type][selectedItem];
moveState=12;
break;
case 3:
// Card 3 drops a mine next to the unit through placeBomb and is used up at once.
placeBomb();
stage=0;
caption=GameText.actionTexts[type][selectedItem];
moveState=12;
cardCounts[3]--;
break;
case 4:
// Card 4 resets every type-2 piece on the current street to level 0 and sets this piece's street
// to 0.
p=world.findStreetFor(this);
if(p==null){
message=GameText.noticeTexts[0];
stage=14;
nextStage=0;
moveState=0;
}else{
for(int i=0;i<world.pieces.length;i++){
if((world.pieces[i].type==2)&&(world.pieces[i].street==p.street)){
world.pieces[i].level=0;}}
p.street=0;
caption=GameText.actionTexts[type][selectedItem];
stage=0;
moveState=12;
cardCounts[4]--;}
break;
case 5:
// Cards 5 and 8 pick another unit from three candidates in stage 11, starting at index type%3.
candidateCount=3;
candidateIndex=type%3;
stage=11;
caption=GameText.actionTexts[type][selectedItem];
moveState=12;
break;
case 6:
// Card 6 reverses facing: 3 and 2 swap, 1 and 0 swap.
if(facing==3){
facing=2;
}else if(facing==2){
facing=3;
}else if(facing==1){
facing=0;
}else if(facing==0){
facing=1;}
stage=0;
caption=GameText.actionTexts[type][selectedItem];
cardCounts[6]--;
moveState=12;
break;
case 7:
// Card 7 sets zero steps and enters stage 4, so the current tile is settled again without moving.
moveSteps=0;
stage=4;
cardCounts[7]--;
caption=GameText.actionTexts[type][selectedItem];
moveState=12;
break;
case 8:
candidateCount=3;
candidateIndex=type%3;
stage=11;
caption=GameText.actionTexts[type][selectedItem];
moveState=12;
break;
case 9:
p=world.findStreetFor(this);
if(p==null){
message=GameText.noticeTexts[0];
stage=14;
nextStage=0;
moveState=0;
}else{
// Card 9 raises a type-2 piece by one level and refuses at level 4.
if(p.type==2){
if(p.level==4){
message=GameText.noticeTexts[3];
stage=14;
nextStage=0;
moveState=12;
}else{
p.level++;
cardCounts[9]--;
stage=0;
moveState=12;
caption=GameText.actionTexts[type][selectedItem];
}}}
break;
default:break;}
}else if(world.zeroKey){world.zeroKey=false;
stage=0;
moveState=0;}}

/**
 * Left and right cycle candidateIndex within 0..candidateCount-1 with wrap-around; select acts on
 * the card in selectedItem, and zero cancels to stage 0.
 */
public void handleTargetMenu(){
if(world.leftKey){
world.leftKey=false;
candidateIndex--;
if(candidateIndex<0){
candidateIndex=candidateCount-1;}
System.out.println(candidateIndex);
}else if(world.rightKey){
world.rightKey=false;
candidateIndex++;
if(candidateIndex>=candidateCount){
candidateIndex=0;}
System.out.println(candidateIndex);
}else if(world.selectKey){
world.selectKey=false;
switch(selectedItem){
case 0:
// Card 0 arms a 30-tick countdown. After the stage 14 message, stage 12 runs updateActions, which
// lowers the chosen piece's level.
actionPhase=0;
actionCounter=30;
stage=14;
caption=GameText.actionTexts[type][selectedItem];
nextStage=12;
break;
case 2:
// Index 0..5 becomes a fixed roll of 1..6 before the stage 7 delay.
moveSteps=candidateIndex+1;
stage=7;
cardCounts[2]--;
break;
case 5:
// The three candidates map to the other units by skipping this one: for type 1, indexes 0, 1 and 2
// select units 0, 2 and 3. Both units then hold the larger of their two money amounts.
if(candidateIndex>=type){
candidateIndex++;}
if(money>world.units[candidateIndex].money){
world.units[candidateIndex].money=money;
}else{
money=world.units[candidateIndex].money;}
cardCounts[5]--;
stage=0;
break;
case 8:
if(candidateIndex>=type){
candidateIndex++;}
// Tax is 200 per level across the target's pieces, and the target pays half: levels 2 and 3 give
// 1000 and a 500 charge.
int tax=0;
for(int i=0;i<world.pieces.length;i++){
Piece p=world.pieces[i];
if((p.owner)==(candidateIndex+1)){
tax+=((p.level)*200);}
}
world.units[candidateIndex].money-=(tax/2);
cardCounts[8]--;
stage=14;
nextStage=0;
message=new StringBuffer().append("查的税款").append(tax/2).append("元").toString();
break;
default:break;}
}else if(world.zeroKey){
world.zeroKey=false;
stage=0;
moveState=0;}}

public void updateActions(){
// Phase 0 counts down from 30 and fires once the counter is below zero, after 31 calls. The target
// piece is found by exact pixel match with the chosen candidate. Phase 10 waits 6 calls, then
// moves the unit to object 15 and starts a 3-turn stage 9 wait.
switch(actionPhase){
case 0:
actionCounter--;
System.out.println("actionCtr "+actionCounter);
if(actionCounter<0){
Piece p=findEntityAt(candidateX[candidateIndex],candidateY[candidateIndex]);
if(p!=null){
p.level--;
System.out.println(p.level+" level");
selectedItem=-1;
candidateCount=0;
clearCandidates();
stage=0;
cardCounts[0]--;
}else{
stage=0;
System.out.println("Players state actions");}
}
break;
case 10:
actionCounter--;
System.out.println("actionCtr "+actionCounter);
if(actionCounter<=0){
for(int i=0;i<world.map.columns;i++){
for(int j=0;j<world.map.rows;j++){
if(world.map.objects[j][i]==15){
x=16*j-16*i;
y=8*i+8*j-16;
stepCount=3;}
}}
displayMode=2;
stage=9;
caption=GameText.mineTexts[type];}
break;
default:break;}
}

// 根据当前阶段更新行为（完整版）
public void updateState(){
// A normal turn runs through 0 (wait for input), 7 (delay), 4 (walk), 14 or 15 (message or
// prompt), 5 (settle), 6 (hand over) and back to 0. Stages 8, 11 and 12 handle cards, stages 9 and
// 10 count down waiting turns, and stages 2 and 3 only absorb keys.
switch(stage){
case 0:
displayMode=0;
// Three or more bankrupt units move this one to stage 2.
if(hasEnoughBankrupt()){
stage=2;
moveState=2;
displayMode=1;
}
if(world.selectKey){
world.selectKey=false;
// Select rolls 1-6 and enters stage 7; zero opens the card menu on the first held card, or shows a
// notice when none is held.
setMoveSteps(-1);
stage=7;
break;
}else if(world.zeroKey){
world.zeroKey=false;
stage=8;
System.out.println("state Item");
selectedItem=-1;
for(int i=0;i<cardCounts.length;i++){
if(cardCounts[i]>=1){
selectedItem=i;
break;}}

if(selectedItem==-1){
message=GameText.noticeTexts[3];
stage=14;nextStage=0;
System.out.println(GameText.noticeTexts[3]);
}
break;
}else if(world.menuKey){
world.menuKey=false;
}
break;
case 1:
break;
case 2:
if(world.selectKey||world.confirmKey){
	world.selectKey=false;
	world.confirmKey=false;
	}
break;
case 3:
if(world.selectKey||world.confirmKey){
	world.selectKey=false;
	world.confirmKey=false;
	}
break;
case 4:
// When steps run out, the landing is settled in this order: a mine first, then a street piece
// (prompt with nextStage 5), then event terrain types 1-3 (stage 15 with message cleared), else
// straight to stage 6. Steps drop only on calls ending with moveState 0: once per finished tile,
// or when no direction is open.
if(moveSteps==0){
	if(triggerMine()){
		stage=12;
		actionPhase=10;
		actionCounter=6;
	}else{
		stage=14;
		Piece p=world.findStreetFor(this);
		if(p!=null){
			nextStage=5;
			moveState=0;
		}else if((world.terrainType(this)<=3)&&(world.terrainType(this)>0)){
			stage=15;
			message=null;
			moveState=0;
			nextStage=6;
		}else{
			stage=6;}}
}else{
	moveTowardTarget();}
if(moveState==0){
	moveSteps--;}
break;
case 5:
// The landing is settled without a prompt: own land is upgraded, unowned land bought, and other
// land charged rent.
Piece p=world.findStreetFor(this);
if(p!=null){
if(p.owner==(type+1)){
	upgradeHouse(p);
}else if(p.owner==0){
	buyLand(p);
}else{
	payRent(p);}}
break;
case 6:
// On the first call the turn passes to the next unit not in stage 3, trying at most five; this
// unit then waits ten more calls before returning to stage 0.
stepCount++;
displayMode=0;
if(stepCount==1){
	int tries=0;
	do{
		world.selectedUnit++;
		if(world.selectedUnit==world.units.length)
			world.selectedUnit=0;
		tries++;
		}while(tries<=4&&(world.units[world.selectedUnit].stage==3));
	// dayNumber grows each time the turn comes back to playerUnit.
	if(world.selectedUnit==world.playerUnit)
		world.dayNumber++;
	message=null;
	}
if(stepCount>10){
	stage=0;
	moveState=0;
	stepCount=0;}
confirmPending=0;
break;
case 7:
// A 36-call pause after the roll before walking starts.
stepCount++;
if(stepCount>35){
	stage=4;
	moveState=0;
	confirmChoice=true;
	stepCount=0;}
break;
case 8:
	handleItemMenu();
break;
case 9:
// With no turns left, the unit moves to the last terrain-9 cell and returns to stage 0, its facing
// chosen by day parity. Otherwise every second call removes one turn and passes the turn on, and
// the calls in between show the remaining count in the caption.
if(stepCount==0){
	displayMode=1;
      for(int i=0;i<world.map.columns;i++){
        for(int j=0;j<world.map.rows;j++){
          if(world.map.terrain[j][i]==9){
			x=16*j-16*i;
			y=8*i+8*j;
			stage=0;
			moveState=0;
			if(world.dayNumber%2==0){
				facing=0;
			}else{
				facing=3;
				}
			}
        }
      }
}else{
displayMode=2;
tickCount++;
if(tickCount>1){
tickCount=0;
stepCount--;
    int tries=0;
          do{
            world.selectedUnit++;
            if(world.selectedUnit==world.units.length){
              world.selectedUnit=0;
            }
            tries++;
          }while((tries<=4)&&(world.units[world.selectedUnit].stage==3));
          if(world.selectedUnit==world.playerUnit){
            world.dayNumber++;
          }
        }
else{
caption="还剩"+stepCount+"天"+"\n";
caption=caption+GameText.daysLeftTexts[type];
}
}
break;
case 10:
// Same countdown as stage 9, ending on the last terrain-7 cell, facing 0 or 2.
if(stepCount==0){
	displayMode=1;
      for(int i=0;i<world.map.columns;i++){
        for(int j=0;j<world.map.rows;j++){
          if(world.map.terrain[j][i]==7){
			x=16*j-16*i;
			y=8*i+8*j;
			stage=0;
			moveState=0;
			if(world.dayNumber%2==0){
				facing=0;
			}else{
				facing=2;
				}
			}
        }
      }
}else{
displayMode=2;
tickCount++;
if(tickCount>1){
tickCount=0;
stepCount--;
    int tries=0;
          do{
            world.selectedUnit++;
            if(world.selectedUnit==world.units.length){
              world.selectedUnit=0;
            }
            tries++;
          }while((tries<=4)&&(world.units[world.selectedUnit].stage==3));
          if(world.selectedUnit==world.playerUnit){
            world.dayNumber++;
          }
        }
else{
caption="还剩"+stepCount+"天"+"\n";
caption=caption+GameText.waitTexts[type];
}
}
break;
case 11:
	handleTargetMenu();
break;
case 12:
	updateActions();
break;
case 13:
// A yes/no prompt: yes costs 400, jumps between terrain 47/48 and 54 (the last match on the map)
// and reverses facing; no goes straight to stage 6.
if(world.leftKey){world.leftKey=false;
	confirmChoice=!confirmChoice;
}else if(world.rightKey){world.rightKey=false;
	confirmChoice=!confirmChoice;
}else if(world.selectKey){world.selectKey=false;
if(confirmChoice){
	money-=400;
	switch(getCellValue(x,y)){
		case 47:case 48:
	        for(int i=0;i<world.map.columns;i++){
	          for(int j=0;j<world.map.rows;j++){
	            if(world.map.terrain[j][i]==54){
					x=16*j-16*i;
					y=8*i+8*j;
					stage=6;
					moveState=0;
			}
	          }
	        }
		break;
		case 54:
	        for(int i=0;i<world.map.columns;i++){
	          for(int j=0;j<world.map.rows;j++){
	            if(world.map.terrain[j][i]==47){
					x=16*j-16*i;
					y=8*i+8*j;
					stage=6;
					moveState=0;
			}
	          }
	        }
		break;
		default:System.out.println("fuck getMapIndex"+getCellValue(x,y));
		}
		if(facing==3){
			facing=2;
		}else if(facing==2){
			facing=3;
		}else if(facing==1){
			facing=0;
		}else if(facing==0){
			facing=1;}
}else{
	stage=6;
	moveState=0;}
}
break;
case 14:
// For nextStage 5 the landing prompt is rebuilt on each call until select is pressed; other
// nextStage values just wait for select.
switch(nextStage){
	case 5:
	p=world.findStreetFor(this);
	if(p!=null){
		if(p.owner==(type+1)){
			// Upgrade and purchase prompts show the cost and wait for a yes/no choice;
			// unaffordable or level-4 land only lets select move on to stage 6.
			if(p.level<4){
			if(money>(500+world.prices[p.street]*(p.level+2))/2){
			confirmPending=1;
			message=world.teamName(type)+"升级房屋需花费："+((500+world.prices[p.street]*(p.level+2))/2);
			if(world.leftKey){world.leftKey=false;
			  confirmChoice=!confirmChoice;
			}else if(world.rightKey){world.rightKey=false;
			  confirmChoice=!confirmChoice;
			}else if(world.selectKey){world.selectKey=false;
			  if(confirmChoice){
			  stage=nextStage;
			  }else{
			  stage=6;
			  moveState=0;
			  System.out.println(world.teamName(type)+"用户取消升级");
			  }}
			}else{
			message="升级房屋需花费："+((500+world.prices[p.street]*(p.level+2))/2)+" 金钱不足";
			if(world.selectKey){
			world.selectKey=false;
			stage=6;
			moveState=0;}}
			}else{
			message="房屋已到顶级";
			if(world.selectKey){
			world.selectKey=false;
			stage=6;
			moveState=0;}}
		}else if(p.owner==0){
			if(money>(500+world.prices[p.street]*(p.level+1))/2){
			confirmPending=1;
			message=world.teamName(type)+"购买需花费："+((500+world.prices[p.street]*(p.level+1))/2);
			if(world.leftKey){world.leftKey=false;
			  confirmChoice=!confirmChoice;
			}else if(world.rightKey){world.rightKey=false;
			  confirmChoice=!confirmChoice;
			}else if(world.selectKey){world.selectKey=false;
			  if(confirmChoice){
			  stage=nextStage;
			  }else{
			  stage=6;
			  moveState=0;
			  System.out.println(world.teamName(type)+"用户取消升级");
			  }}
			}else{
			message="购买需花费："+((500+world.prices[p.street]*(p.level+1))/2)+"金钱不足";
			if(world.selectKey){
			world.selectKey=false;
			stage=6;
			moveState=0;}}
		}else{
	confirmPending=0;
	// Rent is waived when the owner is waiting in stage 9 or 10. Otherwise this preview repeats
	// payRent's sum, and stage 5 charges it when select is pressed.
	if(world.units[p.owner-1].stage==9){
		payment=0;
		message=world.teamName(p.owner-1)+"病了，免费通过";
		displayMode=1;
		if(world.selectKey){
			world.selectKey=false;
			caption=GameText.freePassTexts[type];
			stage=6;
			moveState=0;}
	}else if(world.units[p.owner-1].stage==10){
		payment=0;
		message=world.teamName(p.owner-1)+"在服刑，免费通过";
		displayMode=1;
		if(world.selectKey){
			world.selectKey=false;
			caption=GameText.freePassTexts[type];
			stage=6;
			moveState=0;}
	}else{
	payment=0;
	if(p.level!=0){
	System.out.println("payMoney = "+payment);
	for(int i=0;i<world.pieces.length;i++){
	if((world.pieces[i].street==p.street)&&(world.pieces[i].level!=0)&&(world.pieces[i].owner==p.owner)){
	  payment+=(world.pieces[i].level*world.prices[p.street]>>1)+500;
	  System.out.println("payMoney1 = "+payment);
	  world.pieces[i].status=11;}}
	}else{
	payment=world.prices[p.street]/2;}
	message="付给"+world.teamName(p.owner-1)+payment+"元";
	if(world.selectKey){world.selectKey=false;
	stage=nextStage;
	// A payment of 1500 or more picks the second text set and display mode 2.
	if(payment<1500){
	caption=GameText.payTexts[0][type];
	}else{
	displayMode=2;
	caption=GameText.payTexts[1][type];}
	}}}
	}else{
	stage=nextStage;}
	break;
	default:
 	if(world.selectKey){world.selectKey=false;
	stage=nextStage;
	}
	break;}
break;
case 15:
// A null message marks the event as not yet applied; once the event sets message, it is not
// applied again while the screen waits for select. Terrain type 2 does nothing here.
if(message==null){
System.out.println(world.terrainType(this));
switch(world.terrainType(this)){
case 1:
triggerChance();
System.out.println(nextStage);
break;
case 2:
System.out.println(2);
break;
case 3:
drawCard();
nextStage=6;
break;
default:
System.out.println("checkEvent default");
stage=nextStage;
break;}}
if(world.selectKey){world.selectKey=false;
  stage=nextStage;
}
break;
default:break;
}}

/**
 * The same stage machine with less input. Stage 0 rolls at once, stage 14 shows the cost or rent
 * without a yes/no toggle, and own land at level 4 skips to stage 6. Stage 6 waits fifteen calls
 * instead of ten.
 */
public void updateStateLite(){
switch(stage){
case 0:
displayMode=0;
setMoveSteps(-1);
stage=7;
break;
case 1:
break;
case 2:
break;
case 3:
// A bankrupt unit passes the turn on select to the next unit not in stage 3, counting a day when
// the turn reaches playerUnit.
if(world.selectKey){
      world.selectKey=false;
    int tries=0;
          do{
            world.selectedUnit++;
            if(world.selectedUnit==world.units.length){
              world.selectedUnit=0;
            }
            tries++;
          }while((tries<=4)&&(world.units[world.selectedUnit].stage==3));
          if(world.selectedUnit==world.playerUnit){
            world.dayNumber++;
          }
      message=null;
    }
break;
case 4:
if(moveSteps==0){
	if(triggerMine()){
		stage=12;
		actionPhase=10;
		actionCounter=6;
	}else{
		stage=14;
		Piece p=world.findStreetFor(this);
		if(p!=null){
			nextStage=5;
			moveState=0;
		}else if((world.terrainType(this)<=3)&&(world.terrainType(this)>0)){
			stage=15;
			message=null;
			moveState=0;
			nextStage=6;
		}else{
			stage=6;}}
}else{
	moveTowardTarget();}
if(moveState==0){
	moveSteps--;}
break;
case 5:
Piece p=world.findStreetFor(this);
if(p!=null){
if(p.owner==(type+1)){
	upgradeHouse(p);
}else if(p.owner==0){
	buyLand(p);
}else{
	payRent(p);}}
break;
case 6:
stepCount++;
displayMode=0;
if(stepCount==1){
	int tries=0;
	do{
		world.selectedUnit++;
		if(world.selectedUnit==world.units.length)
			world.selectedUnit=0;
		tries++;
		}while(tries<=4&&(world.units[world.selectedUnit].stage==3));
	if(world.selectedUnit==world.playerUnit)
		world.dayNumber++;
	message=null;
	}
if(stepCount>15){
	stage=0;
	moveState=0;
	stepCount=0;}
confirmPending=0;
break;
case 7:
stepCount++;
if(stepCount>35){
	stage=4;
	moveState=0;
	confirmChoice=true;
	stepCount=0;}
break;
case 8:
	handleItemMenu();
break;
case 9:
if(stepCount==0){
	displayMode=1;
      for(int i=0;i<world.map.columns;i++){
        for(int j=0;j<world.map.rows;j++){
          if(world.map.terrain[j][i]==9){
			x=16*j-16*i;
			y=8*i+8*j;
			stage=0;
			moveState=0;
			if(world.dayNumber%2==0){
				facing=0;
			}else{
				facing=3;
				}
			}
        }
      }
}else{
displayMode=2;
tickCount++;
if(tickCount>1){
tickCount=0;
stepCount--;
    int tries=0;
          do{
            world.selectedUnit++;
            if(world.selectedUnit==world.units.length){
              world.selectedUnit=0;
            }
            tries++;
          }while((tries<=4)&&(world.units[world.selectedUnit].stage==3));
          if(world.selectedUnit==world.playerUnit){
            world.dayNumber++;
          }
        }
else{
caption="还剩"+stepCount+"天"+"\n";
caption=caption+GameText.daysLeftTexts[type];
}
}
break;
case 10:
if(stepCount==0){
	displayMode=1;
      for(int i=0;i<world.map.columns;i++){
        for(int j=0;j<world.map.rows;j++){
          if(world.map.terrain[j][i]==7){
			x=16*j-16*i;
			y=8*i+8*j;
			stage=0;
			moveState=0;
			if(world.dayNumber%2==0){
				facing=0;
			}else{
				facing=2;
				}
			}
        }
      }
}else{
displayMode=2;
tickCount++;
if(tickCount>1){
tickCount=0;
stepCount--;
    int tries=0;
          do{
            world.selectedUnit++;
            if(world.selectedUnit==world.units.length){
              world.selectedUnit=0;
            }
            tries++;
          }while((tries<=4)&&(world.units[world.selectedUnit].stage==3));
          if(world.selectedUnit==world.playerUnit){
            world.dayNumber++;
          }
        }
else{
caption="还剩"+stepCount+"天"+"\n";
caption=caption+GameText.waitTexts[type];
}
}
break;
case 11:
	handleTargetMenu();
break;
case 12:
	updateActions();
break;
case 13:
if(world.leftKey){world.leftKey=false;
	confirmChoice=!confirmChoice;
}else if(world.rightKey){world.rightKey=false;
	confirmChoice=!confirmChoice;
}else if(world.selectKey){world.selectKey=false;
if(confirmChoice){
	money-=400;
	switch(getCellValue(x,y)){
		case 47:case 48:
	        for(int i=0;i<world.map.columns;i++){
	          for(int j=0;j<world.map.rows;j++){
	            if(world.map.terrain[j][i]==54){
					x=16*j-16*i;
					y=8*i+8*j;
					stage=6;
					moveState=0;
			}
	          }
	        }
		break;
		case 54:
	        for(int i=0;i<world.map.columns;i++){
	          for(int j=0;j<world.map.rows;j++){
	            if(world.map.terrain[j][i]==47){
					x=16*j-16*i;
					y=8*i+8*j;
					stage=6;
					moveState=0;
			}
	          }
	        }
		break;
		default:System.out.println("fuck getMapIndex"+getCellValue(x,y));
		}
		if(facing==3){
			facing=2;
		}else if(facing==2){
			facing=3;
		}else if(facing==1){
			facing=0;
		}else if(facing==0){
			facing=1;}
}else{
	stage=6;
	moveState=0;}
}
break;
case 14:
System.out.println(message);
switch(nextStage){
	case 5:
	p=world.findStreetFor(this);
	if(p!=null){
		if(p.owner==(type+1)){
			if(p.level<4){
			// Select goes to stage 5, which buys or upgrades only if money strictly exceeds the
			// cost.
			message=world.teamName(type)+"升级房屋花费："+((500+world.prices[p.street]*(p.level+2))/2);
			if(world.selectKey){world.selectKey=false;
			  stage=nextStage;
			}
			}else{
			stage=6;
			moveState=0;}
		}else if(p.owner==0){
			message=world.teamName(type)+"购买花费："+((500+world.prices[p.street]*(p.level+1))/2);
			if(world.selectKey){world.selectKey=false;
			  stage=nextStage;
			}
		}else{
	if(world.units[p.owner-1].stage==9){
		payment=0;
		message=world.teamName(p.owner-1)+"病了，免费通过";
		displayMode=1;
		if(world.selectKey){
			world.selectKey=false;
			caption=GameText.freePassTexts[type];
			stage=6;
			moveState=0;}
	}else if(world.units[p.owner-1].stage==10){
		payment=0;
		message=world.teamName(p.owner-1)+"在服刑，免费通过";
		displayMode=1;
		if(world.selectKey){
			world.selectKey=false;
			caption=GameText.freePassTexts[type];
			stage=6;
			moveState=0;}
	}else{
	payment=0;
	if(p.level!=0){
	System.out.println("payMoney = "+payment);
	for(int i=0;i<world.pieces.length;i++){
	if((world.pieces[i].street==p.street)&&(world.pieces[i].level!=0)&&(world.pieces[i].owner==p.owner)){
	  payment+=(world.pieces[i].level*world.prices[p.street]>>1)+500;
	  System.out.println("payMoney1 = "+payment);
	  world.pieces[i].status=11;}}
	}else{
	payment=world.prices[p.street]/2;}
	message="付给"+world.teamName(p.owner-1)+payment+"元";
	if(world.selectKey){world.selectKey=false;
	stage=nextStage;
	if(payment<1500){
	caption=GameText.payTexts[0][type];
	}else{
	displayMode=2;
	caption=GameText.payTexts[1][type];}
	}}}
	}else{
	stage=nextStage;}
	break;
	default:
	break;}
break;
case 15:
if(message==null){
System.out.println(world.terrainType(this));
switch(world.terrainType(this)){
case 1:
triggerChance();
System.out.println(nextStage);
break;
case 2:
System.out.println(2);
break;
case 3:
drawCard();
nextStage=6;
break;
default:
System.out.println("checkEvent default");
stage=nextStage;
break;}}
if(world.selectKey){world.selectKey=false;
stage=nextStage;}
break;
default:break;
}}

private boolean canMoveLeft(){
		// Pixels convert to tile indices by inverting x=16*(row-col), y=8*(row+col): x=32, y=32
		// gives column (4-2)>>1 = 1 and row (2+4)>>1 = 3. Negative terrain blocks, and a tile in
		// row 0 or column 0 reports blocked.
		int x1 = ((y/8)-(x/16))>>1;
		int y1 = ((x/16)+(y/8))>>1;
		if(x1+1<=world.map.columns && x1-1>=0 && y1+1<=world.map.rows && y1-1>=0){
			if(world.map.terrain[y1][x1-1]<0){
				return false;
			}else return true;
		}return false;
	}

	/**
	 * Checks column+1, so the column bound is strict here.
	 */
	private boolean canMoveRight(){
		int x1 = ((y/8)-(x/16))>>1;
		int y1 = ((x/16)+(y/8))>>1;
		if(x1+1<world.map.columns && x1-1>=0 && y1+1<=world.map.rows && y1-1>=0){
			if(world.map.terrain[y1][x1+1]<0){
				return false;
			}else return true;
		}return false;
	}
	
	/**
	 * Checks row-1 under the same bounds as canMoveLeft.
	 */
	private boolean canMoveUp(){
		int x1 = ((y/8)-(x/16))>>1;
		int y1 = ((x/16)+(y/8))>>1;
		if(x1+1<=world.map.columns && x1-1>=0 && y1+1<=world.map.rows && y1-1>=0){
			if(world.map.terrain[y1-1][x1]<0){
				return false;
			}else return true;
		}return false;
	}
	
	/**
	 * Checks row+1, so the row bound is strict here.
	 */
	private boolean canMoveDown(){
		int x1 = ((y/8)-(x/16))>>1;
		int y1 = ((x/16)+(y/8))>>1;
		if(x1+1<=world.map.columns && x1-1>=0 && y1+1<world.map.rows && y1-1>=0){
			if(world.map.terrain[y1+1][x1]<0){
				return false;
			}else return true;
		}return false;
	}

	/**
	 * Exact pixel match; the last matching piece wins, and null means none matched.
	 */
	public Piece findEntityAt(int cellX,int cellY){
		Piece found=null;
		for(int i=0;i<world.pieces.length;i++){
			if(world.pieces[i].x==cellX && world.pieces[i].y==cellY)
				found=world.pieces[i];
		}return found;
	}
	
	// 参数未使用，始终取玩家当前位置所在格子的值
	public int getCellValue(int cellX,int cellY){
		// Returns -1 outside the same bounds the move checks use.
		int x1 = ((y/8)-(x/16))>>1;
		int y1 = ((x/16)+(y/8))>>1;
		if(x1+1<=world.map.columns && x1-1>=0 && y1+1<=world.map.rows && y1-1>=0){
			return world.map.terrain[y1][x1];
		}else return -1;
	}
	
	/**
	 * Resets the first cardCounts.length candidate slots to -50.
	 */
	private void clearCandidates(){
		for(int i=0;i<cardCounts.length;i++){
			candidateX[i]=-50;
			candidateY[i]=-50;
		}
	}
	
	/**
	 * Tries the tile behind the unit first (opposite its facing), then the two sides, and uses the
	 * first with positive terrain. The unit must sit strictly inside the grid on all sides.
	 */
	private void placeBomb(){
		int x1 = ((y/8)-(x/16))>>1;
		int y1 = ((x/16)+(y/8))>>1;
		if(x1+1<world.map.columns && x1-1>=0 && y1+1<world.map.rows && y1-1>=0){
			switch(facing){
				case 1:
					if(world.map.terrain[y1][x1+1]>0){
						placeMineAt(y1,x1+1);
					}else if(world.map.terrain[y1-1][x1]>0){
						placeMineAt(y1-1,x1);
					}else if(world.map.terrain[y1+1][x1]>0){
						placeMineAt(y1+1,x1);
					}else System.out.println("fuck bomb1");
				break;
				case 0:
					if(world.map.terrain[y1][x1-1]>0){
						placeMineAt(y1,x1-1);
					}else if(world.map.terrain[y1-1][x1]>0){
						placeMineAt(y1-1,x1);
					}else if(world.map.terrain[y1+1][x1]>0){
						placeMineAt(y1+1,x1);
					}else System.out.println("fuck bomb2");
				break;
				case 3:
					if(world.map.terrain[y1+1][x1]>0){
						placeMineAt(y1+1,x1);
					}else if(world.map.terrain[y1][x1-1]>0){
						placeMineAt(y1,x1-1);
					}else if(world.map.terrain[y1][x1+1]>0){
						placeMineAt(y1,x1+1);
					}else System.out.println("fuck bomb3");
				break;
				case 2:
					if(world.map.terrain[y1-1][x1]>0){
						placeMineAt(y1-1,x1);
					}else if(world.map.terrain[y1][x1-1]>0){
						placeMineAt(y1,x1-1);
					}else if(world.map.terrain[y1][x1+1]>0){
						placeMineAt(y1,x1+1);
					}else System.out.println("fuck bomb4");
				break;
				default:break;
			}
		}else System.out.println("fuck bomb0");
		
	}
	
	/**
	 * Allocates a world piece and marks it type 4, the value triggerMine looks for.
	 */
	private void placeMineAt(int posX,int posY){
		Soldier mine=world.allocPiece();
		mine.type=4;
		mine.x=(16*posX)-(16*posY);
		// posX is the row and posY the column here, matching x=16*(row-col). The mine sits 2
		// pixels above the tile y (+8-10), and triggerMine adds those 2 back before comparing.
		mine.y=8*posY+8*posX+8-10;
	}
	
	/**
	 * A type-4 piece whose adjusted position equals the unit's is consumed by setting its type to
	 * 0, so each mine fires once.
	 */
	private boolean triggerMine(){
		for(int i=0;i<world.pieces.length;i++){
			Soldier p=world.pieces[i];
			if((p.x==x)&&((p.y-8+10)==y)&&(p.type==4)){
				p.type=0;
				return true;}}
	return false;}

	/**
	 * Counts units in stage 3 and returns true at three or more.
	 */
	public boolean hasEnoughBankrupt(){
		int bankruptCount=0;
		for(int i=0;i<world.units.length;i++){
			if(world.units[i].stage==3)
				bankruptCount++;
		}if(bankruptCount>=3)
			return true;
		else return false;
	}

}
