/*
 * Lays out a graph of promotion steps on a grid, then fills the grid with numbered node cells and
 * link cells for display. The constructor places steps recursively from the initial step. Next and
 * "no" successors go straight down; "yes" successors go to a free column to the right. During
 * placement, idGrid serves as a scratch occupancy map beside positions. resolveOverlaps then moves
 * misplaced parents one column right, after which idGrid is dropped, every row shifts down by one
 * and cells is filled with OverlayStyle nodes and LinkCell links. Later calls read or update node
 * flags in cells and map grid points to row-major indices.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FlowLayout {
    /**
     * Column (x) and row (y) of each placed step, keyed by step id; pushDown and the constructor's
     * row shift change these Points in place.
     */
    public HashMap<Integer, Point> positions;
    /**
     * Occupancy grid indexed [column][row] holding step ids during placement; it is set to null in
     * the constructor, after which moveStep, shiftParent, shiftPredecessors and the moves in
     * pushDown do nothing.
     */
    public Integer[][] idGrid;
    /**
     * Display grid indexed [column][row]; once the constructor completes, each cell holds an
     * OverlayStyle node or a LinkCell.
     */
    public LayoutPosition[][] cells;
    public int columns;
    public int rows;
    public int gridSize;

    public FlowLayout(HashMap<Integer, PromotionStep> steps, Integer initialStep, int rowShift, boolean isCardTypeFlow) {
        try {
            positions = new HashMap<>();
            // The scratch grid is square and sized by the step count, so a straight chain of n
            // steps fits in rows 0 to n-1; an index past that throws, and the enclosing try logs
            // the message.
            gridSize = steps.size();
            idGrid = new Integer[gridSize][gridSize];
            // The initial step starts at column 0, row 0.
            placeStep(steps, initialStep, 0, 0);
            resolveOverlaps(steps);
            idGrid = null;
            int rightest = -1;
            int rowIndex = 0;
            int colIndex = 0;
            // Shifts each stored Point down one row in place, so positions stays correct for
            // buildLinks, while tracking the largest column, the largest row and the rightmost
            // column that holds a type 5 step.
            for (Integer stepId : positions.keySet()) {
                Point point = positions.get(stepId);
                if (point != null) {
                    point.y = point.y + 1; // leave row 0 free
                    if (point.x > colIndex) {
                        colIndex = point.x;
                    }
                    if (point.y > rowIndex) {
                        rowIndex = point.y;
                    }
                    PromotionStep step = steps.get(stepId);
                    if (step != null && step.getStepType() == 5) {
                        if (point.x > rightest) {
                            rightest = point.x;
                        }
                    }
                }
            }
            // Example: with colIndex 2 and a type 5 step in column 2 this gives 3, otherwise 2;
            // after the extra column added next, the grid has 4 or 3 columns.
            columns = (rightest == colIndex) ? colIndex + 1 : colIndex;
            columns += 1; // one extra column on the right
            rows = rowIndex + 1;
            cells = new LayoutPosition[columns][rows];
            for (Integer stepId : positions.keySet()) {
                PromotionStep step = steps.get(stepId);
                Point point = positions.get(stepId);
                if (step != null && point != null) {
                    PromotionRouter.RouteTarget promotion = null;
                    // Type 7 steps take their label and route from getTrigger2(); other steps use
                    // their display text and no route.
                    if (step.getStepType() == 7) {
                        promotion = step.getTrigger2();
                    }
                    String label = ((promotion == null) ? step.getDisplayText() : promotion.getName());
                    label = (label == null) ? "" : label;
                    // The third argument is true only for the node at column 0, row 1, which is
                    // where the initial step lands after the shift unless pushDown moved it.
                    OverlayStyle nodeCell = new OverlayStyle(step.getStepType(), label, (point.x == 0 && point.y == 1),
                            step.hasMode(), point, step.getStepUuid(), rowShift, step.hasAutomation(), (promotion==null) ? null : promotion.getRoute(), isCardTypeFlow, step.hasStartPoint());
                    cells[point.x][point.y] = nodeCell;
                }
            }
            // Number the node cells row by row and fill the empty cells with blanks
            int layoutIndex = 1;
            // Levels run 1, 2, 3 in row-major order, top row first; the blanks must exist before
            // buildLinks, because addHorizontalLinks calls setPosition on whatever cell it
            // reaches.
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    LayoutPosition nodeCell = cells[x][y];
                    if (nodeCell != null) {
                        ((OverlayStyle) nodeCell).setLevel((layoutIndex));
                        layoutIndex = layoutIndex + 1;
                    } else {
                        cells[x][y] = new LinkCell("blank");
                    }
                }
            }
            // Links start from the initial step's shifted position, so this call must follow the
            // row shift and the filling of cells.
            buildLinks(steps, initialStep);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    // First column from x whose rows y..maxCol are free, or -1
    public final int findFreeColumn(int x, int y, int maxCol, HashMap<Integer, PromotionStep> steps) {
        try {
            // Each column from x to gridSize - 1 must have rows y through maxCol, inclusive, all
            // empty. For the first candidate only, a step directly to its left with a condition
            // map lacking a "yes" entry also rules it out. If idGrid is null, x itself is
            // returned.
            for (int i = x; i < gridSize; i++) {
                boolean found = true;
                for (int j = y; j <= maxCol; j++) {
                    if ((idGrid != null) && (i == x) && (x > 0) && (idGrid[x - 1][j] != null)) {
                        PromotionStep step = steps.get(idGrid[x - 1][j]);
                        if (step != null && step.getNextStepMap() != null && step.getNextStepMap().get("yes") == null) {
                            found = false;
                            break;
                        }
                    }
                    if ((idGrid != null) && (idGrid[i][j] != null)) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return i;
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        // Also returned after a caught exception.
        return -1;
    }

    // Row reached by following the chain from step until an already placed step
    public final int branchEndRow(HashMap<Integer, PromotionStep> steps, Integer step, int yes) {
        if (step == null) {
            // A null start covers no rows.
            return 0;
        }
        int greedy = 0;
        try {
            PromotionStep currentNode = steps.get(step);
            // Example: with yes 2 and three unplaced steps before a placed one, greedy climbs to
            // 4, drops back to 3 at the placed step, and the result 5 is the last row the chain
            // would take, rows 3 to 5.
            while (currentNode != null) {
                greedy = greedy + 1;
                if (positions != null && positions.containsKey(currentNode.getStepUuid())) {
                    greedy = greedy - 1;
                    break;
                }
                // Follows the straight-down edge that placeStep uses, the next step and otherwise
                // the "no" entry; "yes" branches are not counted.
                if (currentNode.getNextStepId() != null) {
                    currentNode = steps.get(currentNode.getNextStepId());
                } else if ((currentNode.getNextStepMap() != null) && (currentNode.getNextStepMap().get("no") != null)) {
                    currentNode = steps.get(currentNode.getNextStepMap().get("no"));
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return yes + greedy;
    }

    public OverlayStyle getNodeCell(Point point) {
        // Returns null for link cells, for points past the last column or row, and while cells is
        // null.
        if ((cells != null) && (point != null) && (point.x < columns) && (point.y < rows)) {
            LayoutPosition cell = cells[point.x][point.y];
            if (cell instanceof OverlayStyle) {
                return (OverlayStyle) cell;
            }
        }
        return null;
    }

    public Point getPosition(Integer step) {
        return (positions != null) ? positions.get(step) : null;
    }

    public final void addHorizontalLinks(Point from, Point to) {
        try {
            if (cells != null && to != null && from != null) {
                // Draws only when to lies left of from, along the row just above to, restyling
                // existing cells rather than replacing them. Example: from x 3 and to (1, 4) marks
                // (1,3) left, (2,3) horizontal and (3,3) right.
                if (to.x < from.x) {
                    cells[to.x][to.y - 1].setPosition("left");
                    for (int x = to.x + 1; x < from.x; x++) {
                        cells[x][to.y - 1].setPosition("horizontal");
                    }
                    cells[from.x][to.y - 1].setPosition("right");
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void moveStep(Point from, Point to, Integer stepId) {
        if ((idGrid != null) && (positions != null)) {
            idGrid[from.x][from.y] = null;
            // Keeps idGrid and positions in agreement; positions receives a copy of to, so later
            // changes to to do not move the step.
            idGrid[to.x][to.y] = stepId;
            positions.put(stepId, new Point(to));
        }
    }

    public void setStepState(Integer activeStep, int nodeState) {
        try {
            for (int x = 0; x < columns; x++) {
                for (int y = 0; y < rows; y++) {
                    // Nodes are matched by getPriority(), and each match receives nodeState
                    // through setType.
                    if (cells != null && cells[x][y] != null && cells[x][y] instanceof OverlayStyle && ((OverlayStyle) cells[x][y]).getPriority().equals(activeStep)) {
                        ((OverlayStyle) cells[x][y]).setType(nodeState);
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void resolveOverlaps(HashMap<Integer, PromotionStep> steps) {
        try {
            if (positions != null) {
                // Sorting by row and then by column settles upper rows before the steps below
                // them.
                List<Point> sortedPositions = new ArrayList<Point>(positions.values());
                Collections.sort(sortedPositions, new Comparator<Point>() {
                    @Override
                    public int compare(Point p1, Point p2) {
                        if (p1 != null && p2 != null) {
                            if (p1.y > p2.y) {
                                return 1;
                            } else if (p1.y < p2.y) {
                                return -1;
                            } else if (p1.x > p2.x) {
                                return 1;
                            } else if (p1.x < p2.x) {
                                return -1;
                            }
                        }
                        return 0;
                    }
                });
                for (Point point : sortedPositions) {
                    // Steps in column 0 or in rows 0 and 1 are not examined, so nothing is shifted
                    // on their account.
                    if (point.x > 0 && point.y > 1) {
                        shiftParent(steps, point);
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void shiftParent(HashMap<Integer, PromotionStep> steps, Point point) {
        if ((idGrid != null) && (positions != null) && (idGrid[point.x][point.y] != null) && (idGrid[point.x][point.y - 1] != null)) {
            Point center = positions.get(idGrid[point.x][point.y - 1]);
            if (center != null) {
                Integer stepId = idGrid[point.x][point.y - 1];
                PromotionStep step = steps.get(stepId);
                // A step directly above that does not reach this one through its next or "no" edge
                // moves one column right. The same check runs first at its target cell, and the
                // chain feeding into it then follows through shiftPredecessors. Example: A at
                // (1,2) above B at (1,3), with A leading elsewhere, moves to (2,2).
                if (!isSuccessor(idGrid[point.x][point.y], step)) {
                    Point parentCenter = new Point(center.x + 1, center.y);
                    shiftParent(steps, parentCenter);
                    moveStep(center, parentCenter, stepId);
                    shiftPredecessors(steps, center, stepId);
                }
            }
        }
    }

    public final void shiftPredecessors(HashMap<Integer, PromotionStep> steps, Point point, Integer stepId) {
        // Walks up the column from the vacated cell: while the step above leads to the moved step
        // through its next or "no" edge, it moves one column right as well, keeping the chain
        // vertical. The walk stops at row 0 or at an empty or unrelated cell.
        if ((idGrid != null) && (positions != null) && (point.y > 0) && (idGrid[point.x][point.y - 1] != null)) {
            PromotionStep step = steps.get(idGrid[point.x][point.y - 1]);
            if (step != null && isSuccessor(stepId, step)) {
                Integer parentStepId = idGrid[point.x][point.y - 1];
                Point center = positions.get(parentStepId);
                if (center != null) {
                    Point parentCenter = new Point(center.x + 1, center.y);
                    moveStep(center, parentCenter, parentStepId);
                    shiftPredecessors(steps, center, parentStepId);
                }
            }
        }
    }

    public final void buildLinks(HashMap<Integer, PromotionStep> steps, Integer step) {
        try {
            if (positions != null && step != null) {
                PromotionStep currentNode = steps.get(step);
                Point center = positions.get(step);
                if (currentNode != null && center != null) {
                    boolean continued = false;
                    HashMap<String, Integer> uniConditionMap = currentNode.getNextStepMap();
                    Integer noCondition = currentNode.getNextStepId();
                    // The straight-down target is the next step, otherwise the "no" entry; the
                    // value read just above is reassigned in every case.
                    if (currentNode.getNextStepId() != null) {
                        noCondition = currentNode.getNextStepId();
                    } else if (uniConditionMap != null && uniConditionMap.get("no") != null) {
                        noCondition = uniConditionMap.get("no");
                    } else {
                        noCondition = null;
                    }
                    Point point;
                    if (noCondition != null) {
                        point = positions.get(noCondition);
                        // Vertical links fill this step's column between it and a straight-down
                        // target in the same or a column further left, but only across a gap of at
                        // least one row; a target to the right gets none here.
                        if (cells != null && point != null && center.x >= point.x) {
                            if (point.y - center.y > 1) {
                                for (int i = center.y + 1; i < point.y; i++) {
                                    cells[center.x][i] = new LinkCell("vertical");
                                }
                            }
                        }
                        buildLinks(steps, noCondition);
                        // For a target left of this step, the run lies on the row above the
                        // target.
                        addHorizontalLinks(center, point);
                    }
                    if (uniConditionMap != null) {
                        Point yesFinder = null;
                        if (uniConditionMap.get("yes") != null) {
                            yesFinder = positions.get(uniConditionMap.get("yes"));
                            // A "yes" target to the right gets a junction cell above it and
                            // horizontal links along this step's row between them; these meet the
                            // junction when the target sits one row below. yesFinder then refers
                            // to the junction.
                            if (yesFinder != null && yesFinder.x > center.x) {
                                continued = true;
                                if (cells != null) {
                                    // Junction above the yes step
                                    cells[yesFinder.x][yesFinder.y - 1] = new LinkCell("horizontal_vertical");
                                    yesFinder = new Point(yesFinder.x, yesFinder.y - 1);
                                    for (int i = center.x + 1; i < yesFinder.x; i++) {
                                        cells[i][center.y] = new LinkCell("horizontal");
                                    }
                                }
                            }
                            buildLinks(steps, uniConditionMap.get("yes"));
                        }
                        // Otherwise, including when the map has no "yes" entry, the junction goes
                        // directly right of this step, in column center.x + 1.
                        if (!continued && cells != null) {
                            // Junction right of this step
                            cells[center.x + 1][center.y] = new LinkCell("horizontal_vertical");
                            yesFinder = new Point(center.x + 1, center.y);
                        }
                        // Vertical links run from below the junction to the row above the "yes"
                        // target; a target left of the junction also gets a horizontal run.
                        if (cells != null && yesFinder != null && positions.get(uniConditionMap.get("yes")) != null) {
                            for (int i = yesFinder.y + 1; i < positions.get(uniConditionMap.get("yes")).y; i++) {
                                cells[yesFinder.x][i] = new LinkCell("vertical");
                            }
                            addHorizontalLinks(yesFinder, positions.get(uniConditionMap.get("yes")));
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void placeStep(HashMap<Integer, PromotionStep> steps, Integer step, int greedy, int yes) {
        if (step == null) {
            return;
        }
        try {
            PromotionStep currentNode = steps.get(step);
            if (currentNode != null) {
                // greedy is the column and yes is the row. A step already in positions is not
                // placed again; pushDown instead moves it and its placed successors lower when
                // this path reaches it at a deeper row.
                if (positions != null && positions.get(currentNode.getStepUuid()) != null) {
                    pushDown(steps, step, yes);
                } else {
                    if (idGrid != null) {
                        idGrid[greedy][yes] = currentNode.getStepUuid();
                    }
                    if (positions != null) {
                        positions.put(currentNode.getStepUuid(), new Point(greedy, yes));
                    }
                    // The next step, or else the "no" entry, goes straight down in the same
                    // column; a step with a next step id skips its condition map here.
                    if (currentNode.getNextStepId() != null) {
                        placeStep(steps, currentNode.getNextStepId(), greedy, yes + 1);
                    } else {
                        HashMap<String, Integer> uniConditionMap = currentNode.getNextStepMap();
                        if ((uniConditionMap != null) && (uniConditionMap.get("no") != null)) {
                            placeStep(steps, uniConditionMap.get("no"), greedy, yes + 1);
                        }
                        if ((uniConditionMap != null) && (uniConditionMap.get("yes") != null)) {
                            // The "yes" branch needs rows yes + 1 through branchEndRow's result,
                            // and the search for a free column starts one column to the right,
                            // after the "no" branch is already placed. Example: a step at (0, 2)
                            // with two unplaced "yes" steps checks rows 3 to 4 from column 1.
                            int yesStarter = branchEndRow(steps, uniConditionMap.get("yes"), yes);
                            greedy = findFreeColumn(greedy + 1, yes + 1, yesStarter, steps);
                            placeStep(steps, uniConditionMap.get("yes"), greedy, yes + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final boolean isSuccessor(Integer stepId, PromotionStep promotionStep) {
        if (promotionStep == null) {
            return false;
        }
        boolean result = false;
        // Only the next step id and the "no" entry count; a "yes" target is never treated as a
        // successor, and a null stepId matches neither.
        Integer step = promotionStep.getNextStepId();
        if (step != null && step.equals(stepId)) {
            result = true;
        } else {
            Map<String, Integer> conditionMap = promotionStep.getNextStepMap();
            if (conditionMap != null) {
                Integer stepNo = conditionMap.get("no");
                if (stepNo != null && stepNo.equals(stepId)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public int getColumns() {
        return columns;
    }

    public HashSet<Integer> updateSelection(Point touchedPoint) {
        HashSet<Integer> nodeIds = new HashSet<>();
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                if (cells != null && cells[i][j] != null && cells[i][j] instanceof OverlayStyle) {
                    OverlayStyle node = (OverlayStyle) cells[i][j];
                    boolean isLocked = node.isLocked();
                    boolean isSelected = node.isSelected();
                    // With a touch, the touched node ends up the only locked one and every other
                    // node ends up selected; with null, all nodes end unlocked and unselected.
                    // Changed nodes are returned as row-major indices, for example column 1, row 2
                    // with 4 columns gives 9.
                    boolean isTouchLocked = (touchedPoint != null && touchedPoint.x == i && touchedPoint.y == j);
                    boolean isTouchSelected = (touchedPoint != null && (!(touchedPoint.x == i && touchedPoint.y == j)));
                    if (isLocked != isTouchLocked) {
                        node.setLocked(isTouchLocked);
                        nodeIds.add(toIndex(i, j));
                    }
                    if (isSelected != isTouchSelected) {
                        node.setSelected(isTouchSelected);
                        nodeIds.add(toIndex(i, j));
                    }
                }
            }
        }
        return nodeIds;
    }

    public void setActiveStep(Integer activeStep) {
        try {
            for (int x = 0; x < columns; x++) {
                for (int y = 0; y < rows; y++) {
                    // Every node is set active or inactive, and it is active only where
                    // getPriority() equals activeStep.
                    if (cells != null && cells[x][y] != null && cells[x][y] instanceof OverlayStyle) {
                        ((OverlayStyle) cells[x][y]).setActive(((OverlayStyle) cells[x][y]).getPriority().equals(activeStep));
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public final void pushDown(HashMap<Integer, PromotionStep> steps, Integer step, int yes) {
        if (step == null) {
            return;
        }
        try {
            PromotionStep currentNode = steps.get(step);
            if (currentNode != null) {
                if (positions != null && positions.get(currentNode.getStepUuid()) != null) {
                    Point location = positions.get(currentNode.getStepUuid());
                    // Steps only move lower, never higher, and keep their column; the Point in
                    // positions is changed in place.
                    if ((location != null) && (idGrid != null) && (yes > location.y)) {
                        idGrid[location.x][location.y] = null;
                        location.y = yes;
                        idGrid[location.x][yes] = step;
                    }
                    HashMap<String, Integer> uniConditionMap = currentNode.getNextStepMap();
                    // Successors are pushed to the next row whether or not this step moved, and
                    // recursion stops at steps not yet placed.
                    if (currentNode.getNextStepId() != null) {
                        pushDown(steps, currentNode.getNextStepId(), yes + 1);
                    } else {
                        if (uniConditionMap != null) {
                            if (uniConditionMap.get("no") != null) {
                                pushDown(steps, uniConditionMap.get("no"), yes + 1);
                            }
                            if (uniConditionMap.get("yes") != null) {
                                pushDown(steps, uniConditionMap.get("yes"), yes + 1);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public int getCellCount() {
        // Matches the range of toIndex, 0 to columns * rows - 1.
        return (columns * rows);
    }

    public final int toIndex(int x, int y) {
        // Row-major index, the same order the constructor uses to number levels.
        return ((y * columns) + x);
    }

    public LayoutPosition[][] getCells() {
        return cells;
    }

    public List<Integer> getStepOrder() {
        // Collects getPriority() of each node in row-major order, which follows the level numbers
        // assigned in the constructor.
        List<Integer> stepList = new ArrayList<>();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (cells != null && cells[x][y] != null && cells[x][y] instanceof OverlayStyle) {
                    OverlayStyle node = (OverlayStyle) cells[x][y];
                    stepList.add(node.getPriority());
                }
            }
        }
        return stepList;
    }
}
