/*
 * Splits the gaps along a chain of action requests into waiting pieces by compacting the timeline
 * to the left. Each activity becomes a Box on a rail, one rail per request in list order.
 * Connections link each box to its predecessor on the same rail, and link boxes across
 * neighbouring rails through transfer-batch bounds. Starting from the last box, compute repeatedly
 * gathers the group held to it with no slack, slides that group left by the smallest remaining
 * slack, and charges the closed gap to the group's earliest box.
 */
package cz.dalteza.inplan.report.urgentpath;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.util.Collections3;
import cz.dalteza.inplan.util.TimeSpan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GarWaitingComputer {

    /**
     * The box with the highest place and, within that place, the highest order; it anchors every
     * search for the moving group and is set once, by the constructor.
     */
    private Box lastBox;

    private static class Box {
        private ActionActivity relatedAa;

        /**
         * place is the index of the action request in the input list, and order is the activity's
         * index within that request.
         */
        private int place;
        private int order;
        private long start;
        private long end;

        /**
         * Offsets from this box's start at which the request's input or output bound falls; each
         * is null when that bound lies in another box of the same request.
         */
        private Long leftInputBound;
        private Long rightInputBound;
        private Long leftOutputBound;
        private Long rightOutputBound;

        /**
         * Connections leading from this box to earlier boxes, filled by createConnections; the
         * searches follow only these lists, so edges always run from a later box to an earlier
         * one.
         */
        private List<Connection> connections = Lists.newArrayList();

        private Box() {
        }

        private Box(ActionActivity relatedAa, int place, int order, long start, long end, Long leftInputBound, Long rightInputBound, Long leftOutputBound, Long rightOutputBound) {
            this();
            this.relatedAa = relatedAa;
            this.place = place;
            this.order = order;
            this.start = start;
            this.end = end;
            this.leftInputBound = leftInputBound;
            this.rightInputBound = rightInputBound;
            this.leftOutputBound = leftOutputBound;
            this.rightOutputBound = rightOutputBound;
        }

        /**
         * Taking the absolute value means any amount shifts the box earlier; end moves together
         * with start, so the duration is kept.
         */
        private void moveLeft(long amount) {
            start -= Math.abs(amount);
            end -= Math.abs(amount);
        }

        private boolean hasLeftInputBound() {
            return leftInputBound != null;
        }

        private boolean hasRightInputBound() {
            return rightInputBound != null;
        }

        private boolean hasLeftOutputBound() {
            return leftOutputBound != null;
        }

        private boolean hasRightOutputBound() {
            return rightOutputBound != null;
        }

        /**
         * Turns the offset into an absolute time; call it only when the matching has…Bound check
         * is true, because unboxing a null bound throws NullPointerException.
         */
        public Long getLeftInputBoundTime() {
            return leftInputBound + start;
        }

        public Long getRightInputBoundTime() {
            return rightInputBound + start;
        }

        public Long getLeftOutputBoundTime() {
            return leftOutputBound + start;
        }

        public Long getRightOutputBoundTime() {
            return rightOutputBound + start;
        }

        /**
         * start and end are left out of equality and the hash, so a box remains the same key in
         * the result map and the moved set while moveLeft changes its times.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Box)) return false;
            Box box = (Box) o;
            return place == box.place &&
                    order == box.order &&
                    Objects.equals(relatedAa, box.relatedAa) &&
                    Objects.equals(leftInputBound, box.leftInputBound) &&
                    Objects.equals(rightInputBound, box.rightInputBound) &&
                    Objects.equals(leftOutputBound, box.leftOutputBound) &&
                    Objects.equals(rightOutputBound, box.rightOutputBound);
        }

        @Override
        public int hashCode() {
            int result = relatedAa.hashCode();
            result = 31 * result + place;
            result = 31 * result + order;
            result = 31 * result + (leftInputBound != null ? leftInputBound.hashCode() : 0);
            result = 31 * result + (rightInputBound != null ? rightInputBound.hashCode() : 0);
            result = 31 * result + (leftOutputBound != null ? leftOutputBound.hashCode() : 0);
            result = 31 * result + (rightOutputBound != null ? rightOutputBound.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Box{" +
                    "place=" + place +
                    ", order=" + order +
                    ", start=" + start +
                    ", end=" + end +
                    ", leftInputBound=" + leftInputBound +
                    ", rightInputBound=" + rightInputBound +
                    ", leftOutputBound=" + leftOutputBound +
                    ", rightOutputBound=" + rightOutputBound +
                    '}';
        }
    }

    /**
     * An edge from a later box to an earlier box that the later box must not come closer to than
     * minLength; length minus minLength is the slack the later box can still slide left.
     */
    private static class Connection {

        private Box from;
        private Box to;

        /**
         * The constructor keeps minLength at or below length, and move lowers length only by the
         * smallest slack, so length never drops below minLength.
         */
        private long length;
        private long minLength;

        private Type type;

        private enum Type {
            LEFT_BOUND,
            RIGHT_BOUND,
            BOX
        }

        /**
         * A negative gap is stored as 0 and minLength is capped at the stored length; for example,
         * a gap of −5 with a minimum of 15 becomes length 0, minLength 0, which leaves no slack.
         */
        private Connection(Box from, Box to, long length, long minLength, Type type) {
            if (length < 0) {
                length = 0;
            }

            this.from = from;
            this.to = to;
            this.length = length;
            this.minLength = Math.min(minLength, length);
            this.type = type;
        }

        @Override
        public String toString() {
            return "Connection{" +
                    "length=" + length +
                    ", minLength=" + minLength +
                    ", from=" + from +
                    ", to=" + to +
                    ", type=" + type +
                    '}';
        }

    }

    private static class BoxesBuilder {
        private List<GeneralizedActionRequest> gars;

        private BoxesBuilder(List<GeneralizedActionRequest> gars) {
            this.gars = gars;
        }

        /**
         * Gives each request, in list order, a rail and lays each of its activities on that rail
         * as a box. Each bound is measured on a running axis of activity durations and stored as
         * an offset in the box whose span holds it.
         */
        private Tuple<List<Box>, List<Connection>> createBoxesConnections() {
            List<Box> boxes = Lists.newArrayList();
            int rail = 0;
            GeneralizedActionRequest predGar = null;


            for (GeneralizedActionRequest gar : gars) {
                int order = 0;
                long lib = getLeftInputBound(gar);
                long rib = getRightInputBound(gar, predGar);
                long lob = getLeftOutputBound(gar);
                long rob = getRightOutputBound(gar);

                // The total duration of the activities before aa, so prevAaTime up to prevAaTime +
                // duration is aa's span on the request's axis.
                long prevAaTime = 0;
                for (ActionActivity aa : gar.getActivities()) {
                    Long leftInputBound;
                    // Input bounds use a span closed at its start and open at its end, so a bound
                    // that falls exactly on a boundary goes to the later box.
                    if (prevAaTime <= lib && lib < prevAaTime + aa.getDuration()) {
                        leftInputBound = lib - prevAaTime;
                    } else {
                        leftInputBound = null;
                    }

                    Long rightInputBound;
                    // The last activity also takes the right input bound even when the bound lies
                    // outside its span, so every rail has a box carrying it.
                    if ((prevAaTime <= rib && rib < prevAaTime + aa.getDuration()) || (gar.getActivities().size() == order + 1)) {
                        rightInputBound = rib - prevAaTime;
                    } else {
                        rightInputBound = null;
                    }

                    Long leftOutputBound;
                    // Output bounds use a span open at its start and closed at its end. With
                    // durations 3 and 5 and a bound of 8, the first box fails (8 > 3) and the
                    // second gets offset 8 − 3 = 5.
                    if (prevAaTime < lob && lob <= prevAaTime + aa.getDuration()) {
                        leftOutputBound = lob - prevAaTime;
                    } else if (prevAaTime == 0 && lob == 0) {
                        leftOutputBound = 0L;
                    } else {
                        leftOutputBound = null;
                    }

                    Long rightOutputBound;
                    if (prevAaTime < rob && rob <= prevAaTime + aa.getDuration()) {
                        rightOutputBound = rob - prevAaTime;
                    } else {
                        rightOutputBound = null;
                    }

                    Box box = new Box(aa, rail, order, aa.getStart(), aa.getEnd(), leftInputBound, rightInputBound, leftOutputBound, rightOutputBound);
                    boxes.add(box);

                    order++;
                    prevAaTime += aa.getDuration();
                }

                predGar = gar;
                rail++;
            }

            List<Connection> connections = createConnections(boxes);

            return Tuple.create(boxes, connections);
        }

        /**
         * Groups the boxes by rail and orders each rail by order. It then links each box to its
         * predecessor on the rail, and for each pair of neighbouring rails links the later rail's
         * input-bound boxes to the earlier rail's output-bound boxes.
         */
        private static List<Connection> createConnections(List<Box> boxes) {
            Map<Integer, List<Box>> boxesByRails = Maps.newHashMap();
            List<Integer> rails = Lists.newArrayList();
            for (Box box : boxes) {
                if (boxesByRails.containsKey(box.place)) {
                    boxesByRails.get(box.place).add(box);
                } else {
                    boxesByRails.put(box.place, Lists.newArrayList(box));
                    rails.add(box.place);
                }
            }

            // Rails are sorted so that i and i + 1 are neighbouring rails; the keys are collected
            // from a HashMap, whose iteration order is not fixed.
            Collections.sort(rails);

            for (List<Box> bxs : boxesByRails.values()) {
                Collections.sort(bxs, new Comparator<Box>() {
                    @Override
                    public int compare(Box o1, Box o2) {
                        return Integer.compare(o1.order, o2.order);
                    }
                });
            }

            List<Connection> connections = Lists.newArrayList();

            // - vnitrni v ramci jednoho  radku
            for (List<Box> bxs : boxesByRails.values()) {
                for (int i = 0; i < bxs.size() - 1; i++) {
                    Box first = bxs.get(i);
                    Box second = bxs.get(i + 1);

                    // The edge points from the later box to the earlier one, with the gap between
                    // them as its length and no minimum, so the later box may close the whole gap.
                    Connection connection = new Connection(second, first, second.start - first.end, 0, Connection.Type.BOX);
                    connections.add(connection);
                    second.connections.add(connection);
                }
            }

            // - mezi sousednimi radky: levy a pravy bound
            for (int i = 0; i < rails.size() - 1; i++) {
                int rail = rails.get(i);
                int nextRail = rails.get(i + 1);

                Box leftOutputBoundBox = getLeftOutputBoundBox(boxesByRails.get(rail));
                Box leftInputBoundBox = getLeftInputBoundBox(boxesByRails.get(nextRail));
                // length is the time from the earlier rail's left output bound to the later rail's
                // left input bound, and the minimum is the preparation time of the later box's
                // action. For example, times 40 and 50 with a preparation time of 15 give length
                // 10 and minLength 10, which leaves no slack.
                Connection connection = new Connection(leftInputBoundBox, leftOutputBoundBox, leftInputBoundBox.getLeftInputBoundTime() - leftOutputBoundBox.getLeftOutputBoundTime(), leftInputBoundBox.relatedAa.getAction().getMinTimeToPrepare(), Connection.Type.LEFT_BOUND);
                connections.add(connection);
                leftInputBoundBox.connections.add(connection);

                Box rightOutputBoundBox = getRightOutputBoundBox(boxesByRails.get(rail));
                Box rightInputBoundBox = getRightInputBoundBox(boxesByRails.get(nextRail));
                connection = new Connection(rightInputBoundBox, rightOutputBoundBox, rightInputBoundBox.getRightInputBoundTime() - rightOutputBoundBox.getRightOutputBoundTime(), rightInputBoundBox.relatedAa.getAction().getMinTimeToPrepare(), Connection.Type.RIGHT_BOUND);
                connections.add(connection);
                rightInputBoundBox.connections.add(connection);
            }

            return connections;
        }

        private static long getLeftInputBound(@Nonnull GeneralizedActionRequest gar) {
            return 0;
        }

        /**
         * Returns 0 when there is no predecessor, when the predecessor plans less than one
         * transfer batch, or when the batch is negative. Returns the whole planned duration when
         * the batch is 0. Otherwise it returns the planned duration minus the time to make one
         * batch, floored at 0, e.g. 100 − 30 = 70.
         */
        private static long getRightInputBound(@Nonnull GeneralizedActionRequest gar, @Nullable GeneralizedActionRequest predGar) {
            if (predGar == null ||
                    predGar.getInPlanQty() < predGar.getAction().getTransferBatch() ||
                    predGar.getAction().getTransferBatch() < 0) {
                return 0;
            } else if (predGar.getAction().getTransferBatch() == 0) {
                return gar.getPlannedDuration();
            }

            return Math.max(gar.getPlannedDuration() - gar.getAction().timeToMake(predGar.getAction().getTransferBatch()), 0L);
        }

        /**
         * Returns the whole planned duration when less than one batch is planned or the batch is
         * negative, and 0 when the batch is 0. Otherwise it returns the batch time capped at the
         * planned duration.
         */
        private static long getLeftOutputBound(@Nonnull GeneralizedActionRequest gar) {
            if (gar.getInPlanQty() < gar.getAction().getTransferBatch() ||
                    gar.getAction().getTransferBatch() < 0) {
                return gar.getPlannedDuration();
            } else if (gar.getAction().getTransferBatch() == 0) {
                return 0;
            }

            return Math.min(gar.getAction().getTransferBatchTime(), gar.getPlannedDuration());
        }

        private static long getRightOutputBound(@Nonnull GeneralizedActionRequest gar) {
            return gar.getPlannedDuration();
        }

        @Nonnull
        private static Box getLeftOutputBoundBox(List<Box> boxes) {
            Box box = Collections3.search(boxes, new Predicate<Box>() {
                @Override
                public boolean apply(@Nullable Box input) {
                    return input.hasLeftOutputBound();
                }
            });
            // Each lookup fails with IllegalStateException when no box of the rail carries the
            // bound, instead of building a connection from null.
            Preconditions.checkState(box != null);

            return box;
        }

        @Nonnull
        private static Box getLeftInputBoundBox(List<Box> boxes) {
            Box box = Collections3.search(boxes, new Predicate<Box>() {
                @Override
                public boolean apply(@Nullable Box input) {
                    return input.hasLeftInputBound();
                }
            });
            Preconditions.checkState(box != null);

            return box;
        }

        @Nonnull
        private static Box getRightOutputBoundBox(List<Box> boxes) {
            Box box = Collections3.search(boxes, new Predicate<Box>() {
                @Override
                public boolean apply(@Nullable Box input) {
                    return input.hasRightOutputBound();
                }
            });
            Preconditions.checkState(box != null);

            return box;
        }

        @Nonnull
        private static Box getRightInputBoundBox(List<Box> boxes) {
            Box box = Collections3.search(boxes, new Predicate<Box>() {
                @Override
                public boolean apply(@Nullable Box input) {
                    return input.hasRightInputBound();
                }
            });
            Preconditions.checkState(box != null);

            return box;
        }

    }

    @Nonnull
    public static GorWaitingComputerResult getWaitingIntervals(@Nullable List<GeneralizedActionRequest> gars) {
        if (gars == null ||
                gars.isEmpty() ||
                (gars.size() == 1 && gars.get(0).getActivities().size() == 1)) {
            return GorWaitingComputerResult.EMPTY;
        }

        BoxesBuilder builder = new BoxesBuilder(gars);
        Tuple<List<Box>, List<Connection>> boxesConnections = builder.createBoxesConnections();

        GarWaitingComputer computer = new GarWaitingComputer(boxesConnections.getFirst());

        Map<Box, List<Tuple<TimeSpan, Boolean>>> result = computer.compute();

        Map<GeneralizedActionRequest, GorWaitingComputerResult.GarWaitingInfo> waitings = Maps.newHashMap();

        for (Box box : boxesConnections.getFirst()) {
            GeneralizedActionRequest gar = box.relatedAa.getGar();

            // A box that never led a move has no entry in the map, so wps stays null and the box
            // adds no pieces.
            List<Tuple<TimeSpan, Boolean>> tss = result.get(box);
            List<GorWaitingComputerResult.WaitingPiece> wps = null;
            if (tss != null) {
                wps = Lists.newArrayList(Collections2.transform(tss, new Function<Tuple<TimeSpan, Boolean>, GorWaitingComputerResult.WaitingPiece>() {
                    @Nullable
                    @Override
                    public GorWaitingComputerResult.WaitingPiece apply(@Nullable Tuple<TimeSpan, Boolean> input) {
                        return new GorWaitingComputerResult.WaitingPiece(input.getFirst(), input.getSecond());
                    }
                }));
            }

            // The largest minLength among this box's bound edges that ended with no slack; for
            // example, a LEFT_BOUND edge left at length 15 and minLength 15 gives 15, while BOX
            // edges never count.
            long minTime = 0;
            for (Connection con : box.connections) {
                if (con.length == con.minLength &&
                        (con.type == Connection.Type.LEFT_BOUND || con.type == Connection.Type.RIGHT_BOUND)) {
                    minTime = Math.max(minTime, con.minLength);
                }
            }

            // Boxes of the same request share a single entry: the first box creates it with a
            // mutable list so later boxes can append their pieces, and minimumTimeBefore keeps the
            // maximum.
            GorWaitingComputerResult.GarWaitingInfo waiting = waitings.get(gar);

            if (waiting == null) {
                waiting = new GorWaitingComputerResult.GarWaitingInfo(gar, wps == null ? Lists.<GorWaitingComputerResult.WaitingPiece>newArrayList() : wps, minTime);
                waitings.put(gar, waiting);
            } else {
                if (wps != null) {
                    waiting.waitings.addAll(wps);
                }
                waiting.minimumTimeBefore = Math.max(waiting.minimumTimeBefore, minTime);
            }
        }

        return new GorWaitingComputerResult(waitings);
    }

    private GarWaitingComputer(List<Box> gars) {
        for (Box gar : gars) {
            if (lastBox == null) {
                lastBox = gar;
            } else {
                if (lastBox.place < gar.place) {
                    lastBox = gar;
                } else if (lastBox.place == gar.place && lastBox.order < gar.order) {
                    lastBox = gar;
                }
            }
        }
    }

    /**
     * Loops while the group attached to lastBox still has an edge with slack. Each move leaves the
     * smallest-slack edge with no slack, so its earlier box joins the group; the group therefore
     * grows every round and the loop ends. Each piece is flagged true when its box is not the
     * first activity of its request.
     */
    private Map<Box, List<Tuple<TimeSpan, Boolean>>> compute() {
        Map<Box, List<Tuple<TimeSpan, Boolean>>> waitings = Maps.newHashMap();
        Tuple<Set<Box>, List<Connection>> boxesConnections = findMovedBoxesAndConnections();
        while (!boxesConnections.getSecond().isEmpty()) {
            Set<Box> movedBoxes = boxesConnections.getFirst();
            List<Connection> activeConnections = boxesConnections.getSecond();

            Tuple<Box, TimeSpan> waiting = move(movedBoxes, activeConnections);

            if (waitings.containsKey(waiting.getFirst())) {
                waitings.get(waiting.getFirst()).add(Tuple.create(waiting.getSecond(), waiting.getFirst().order > 0));
            } else {
                waitings.put(waiting.getFirst(), Lists.newArrayList(Tuple.create(waiting.getSecond(), waiting.getFirst().order > 0)));
            }

            boxesConnections = findMovedBoxesAndConnections();
        }

        return waitings;
    }

    private Tuple<Box, TimeSpan> move(Set<Box> movedBoxes, List<Connection> activeConnections) {
        // The shift is the smallest slack among the active edges. Edges (10, 2) and (5, 0) have
        // slacks 8 and 5, so the moved boxes go 5 to the left and the edges become (5, 2) and (0,
        // 0).
        long length = Long.MAX_VALUE;
        for (Connection activeConnection : activeConnections) {
            if (length > activeConnection.length - activeConnection.minLength) {
                length = activeConnection.length - activeConnection.minLength;
            }
        }

        for (Connection connection : activeConnections) {
            connection.length -= length;
        }

        // The waiting is charged to the moved box with the lowest place, then the lowest order,
        // which is the earliest box of the group; the span starts at that box's new start.
        Box waitingBox = null;
        for (Box box : movedBoxes) {
            box.moveLeft(length);

            if (waitingBox == null) {
                waitingBox = box;
            } else if (waitingBox.place > box.place) {
                waitingBox = box;
            } else if (waitingBox.place == box.place && waitingBox.order > box.order) {
                waitingBox = box;
            }
        }

        return Tuple.create(waitingBox, TimeSpan.fromStartEnd(waitingBox.start, waitingBox.start + length));
    }

    /**
     * Collects every box reachable from lastBox along edges with no slack (length equal to
     * minLength), together with the edges that still have slack.
     */
    private Tuple<Set<Box>, List<Connection>> findMovedBoxesAndConnections() {
        List<Connection> activeConnections = Lists.newArrayList();

        Set<Box> movedBoxes = Sets.newHashSet();
        LinkedList<Box> open = Lists.newLinkedList();
        open.add(lastBox);

        while (!open.isEmpty()) {
            Box box = open.removeLast();
            if (!movedBoxes.add(box)) {
                continue;
            }

            for (Connection connection : box.connections) {
                if (connection.length == connection.minLength) {
                    open.add(connection.to);
                } else {
                    activeConnections.add(connection);
                }
            }
        }

        // An edge with slack whose earlier box joined the group through another path moves
        // together with the group, so it is dropped; only edges that leave the group limit the
        // shift.
        ListIterator<Connection> it = activeConnections.listIterator();
        while(it.hasNext()){
            Connection conn = it.next();
            if(movedBoxes.contains(conn.from) && movedBoxes.contains(conn.to)){
                it.remove();
            }
        }

        return Tuple.create(movedBoxes, activeConnections);
    }

}
