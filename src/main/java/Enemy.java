/**
 * A map object: one node of Main's sorted node list and of the tile cell grid. Cars are
 * VehicleAgent; the other objects are race checkpoints (nodeKind 8 to 11, 8 + direction) and short
 * effects (13 to 19 sparks, debris and the boost flame, 20 to 25 a passed checkpoint).
 */
public class Enemy {
    public Main owner;
    // 0 player, 1 hub rival, 2 race AI, 3 hub trader, 4 hub marker; 8 and up map pieces
    public int nodeKind;
    public boolean active;
    // True while the object is in the node list and the cell grid.
    public boolean inWorld;
    public long position;
    public long velocity;
    // The checkpoint index of a checkpoint or of a passed-checkpoint effect.
    public int checkpointIndex;
    // The terrain byte under this node, or the code of the next node stacked on the same cell.
    public byte cellValue;
    // This node's code in the cell grid: -(n + 1) for node slot n.
    public byte slot;
    private Enemy nextNode;
    private Enemy prevNode;
    private int gridX;
    private int gridY;
    private int bornTick;
    private boolean highlighted;
    
    protected Enemy(Main owner, int state) {
        this.owner = owner;
        this.nodeKind = state;
    }
    
    /**
     * A checkpoint (kinds 8 to 11) is placed by the caller with setPosition. A passed-checkpoint
     * effect (kind 20 and up) appears at once on the checkpoint whose index is arg.
     */
    public static Enemy create(Main owner, int kind, int arg) {
        Enemy e = new Enemy(owner, kind);
        e.checkpointIndex = arg;
        // Placing the effect enters it in the world at once, since a new node is not yet inWorld.
        if(kind >= 20)
            e.setPosition(Main.checkpointNodes[arg].position);
        return e;
    }
    
    public static void spawnEffect(Main owner, int kind, long pos) {
        spawnDriftingEffect(owner, kind, pos, 0L);
    }
    
    // The effect drifts by vel every frame. Nodes only live on the map, so off-map effects are dropped.
    public static void spawnDriftingEffect(Main owner, int kind, long pos, long vel) {
        if(!Main.isOnMap(pos))
            return;
        Enemy e = new Enemy(owner, kind);
        e.velocity = vel;
        e.setPosition(pos);
    }
    
    public static int currentTick() {
        return Main.clock.now;
    }
    
    /**
     * True when the tiles within margin of (tx, ty) are held in the wrapping back buffer, so
     * that skid marks drawn there land on the right cells.
     */
    public static boolean isInBackBuffer(int tx, int ty, int margin) {
        return !Main.outsideBuffer(tx - margin, ty - margin) && !Main.outsideBuffer(tx + margin, ty + margin);
    }
    
    public static void link(Enemy a, Enemy b) {
        // Null stands for the list's end on either side, and only the non-null side is changed.
        if(a != null)
            a.nextNode = b;
        if(b != null)
            b.prevNode = a;
    }
    
    public final Enemy next() {
        return nextNode;
    }
    
    public final Enemy prev() {
        return prevNode;
    }
    
    public final Enemy nextInCell() {
        // A negative cellValue is the code of the next node stacked on this cell; zero and up is
        // terrain and ends the stack.
        if(cellValue < 0)
            return Main.nodeAt(cellValue);
        return null;
    }
    
    // The terrain under the whole stack of nodes on this cell.
    public final byte cellType() {
        // Walks down the stack to its bottom node, which holds the terrain byte.
        if(cellValue < 0)
            return nextInCell().cellType();
        return cellValue;
    }
    
    public final int tileX() {
        // The position packs the world x in its high int and the world y in its low int.
        return Main.toTile(Main.high(position));
    }
    
    public final int tileY() {
        return Main.toTile(Main.low(position));
    }
    
    public final int worldX() {
        return Main.high(position);
    }
    
    public final int worldY() {
        return Main.low(position);
    }
    
    // Enters the world on first placement, otherwise moves within it.
    public final void setPosition(long pos) {
        position = pos;
        // A node not yet in the world has no cell-grid entry to move, so it is inserted instead.
        if(!inWorld)
            Main.insertNode(this);
        else
            updateCell(tileX(), tileY());
    }
    
    public final void setPosition(int tx, int ty) {
        setPosition(Main.packTile(tx, ty));
    }
    
    // Moves the node's cell-grid entry to (tx, ty) when it is still registered on another cell.
    public final void updateCell(int tx, int ty) {
        // Still on the registered cell: the grid entry stays where it is.
        if(tx == gridX && ty == gridY)
            return;
        // moveNode gets the old cell, so gridX and gridY may change only after this call.
        Main.moveNode(this, Main.packTile(gridX, gridY));
        gridX = tx;
        gridY = ty;
    }
    
    public final void release() {
        Main.removeNode(this);
    }
    
    public final void onAdd() {
        inWorld = true;
        // The registered cell starts as the placed cell, so updateCell has something to compare
        // against.
        gridX = tileX();
        gridY = tileY();
        bornTick = currentTick();
    }
    
    public final void onRemove() {
        inWorld = false;
    }
    
    public final void setHighlighted(boolean on) {
        highlighted = on;
    }
    
    public final void update() {
        // Behaviour runs first and may release the node; updateMotion then sees inWorld false and
        // leaves it still.
        updateBehaviour();
        updateMotion();
    }
    
    // A checkpoint looks for racers passing it; an effect ends after its lifetime.
    public void updateBehaviour() {
        // Kinds up to 11 are checkpoints. Passed-checkpoint effects (20 and up) last 1000 clock
        // ticks, the other effects 300.
        if(nodeKind <= 11)
            Main.landPiece(this);
        else if(currentTick() - bornTick > (nodeKind >= 20 ? 1000 : 300))
            release();
    }
    
    public void updateMotion() {
        // Released nodes and still effects do not move.
        if(!inWorld || velocity == 0L)
            return;
        long pos = Main.addLong(position, velocity);
        // An effect that would leave the map stops at its last on-map place instead.
        if(Main.isOnMap(pos))
            setPosition(pos);
        else
            velocity = 0L;
    }
    
    /**
     * Draws the object. The next checkpoint gets the large marker in a turning ring, the others
     * the small marker; effects flicker.
     */
    public void drawNode() {
        // Effects draw frame 0 or 1 at random each paint, which makes them flicker.
        if(nodeKind > 11)
            Main.drawEnemyIcon(this, 140, Main.nextRandom(2));
        else if(highlighted)
            Main.drawEnemyAura(this, 141, Main.nextRandom(2), 0x00FF00, 16, 60);
        else
            Main.drawEnemyIcon(this, 142, 0);
    }
    
    // The node list is kept sorted by this: checkpoints 0, cars 1, effects 2.
    public int getCategory() {
        if(nodeKind <= 11)
            return 0;
        return 2;
    }
    
    // Whether the node may be dropped when the node table is full: only effects.
    public boolean isDroppable() {
        return nodeKind > 11;
    }
}
