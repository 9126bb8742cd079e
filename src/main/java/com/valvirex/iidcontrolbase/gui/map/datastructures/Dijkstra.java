package com.valvirex.iidcontrolbase.gui.map.datastructures;

import com.valvirex.iidcontrolbase.gui.map.MapItenaryModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Dijkstra {
    //Dijkstra algorithm with a priority queue

    //The Graph structure;
    private Graph graph;
    /**
     * Best known cost per vertex, indexed by vertex number; the queue ordering reads it, and each
     * execute rebuilds it.
     */
    private int[] dist;
    private int[] toReturn;

    //Own priority queue, kept sorted by distance and then by position
    private class PriorityQueue{
        ArrayList<Node> nodes = new ArrayList<Dijkstra.Node>();
        int savedPos;

        //Append a new node to the queue
        void add(int pos, int costToGetHere, ArrayList<Node> toAdd){
            Node u = new Node();
            u.position = pos;
            u.cost = costToGetHere;
            u.nodes = toAdd;
            nodes.add(u);
        }

        //Remember the position in the array the node is at before its distance changes.
        private void preUpdatePosInArray(Node node){
            savedPos = findPosInArray(node);
        }

        /**
         * Moves the node found before the update to the index matching its new distance, keeping
         * the queue ordered.
         */
        private void postUpdatePosInArray(Node toAdd){
            Node node = nodes.remove(savedPos);
            int newPos = findPosInArray(toAdd);
            nodes.add(newPos, node);
        }

        /**
         * Bisects the queue, which is ordered by dist and then by vertex number, and returns the
         * index where toAdd belongs.
         */
        private int findPosInArray(Node toAdd){
            double divisor = (nodes.size() /2);
            int pos = nodes.size() /2;
            while((int)divisor>0){
                if(dist[nodes.get(pos).position] < dist[toAdd.position])
                    pos += Math.round(divisor/2);
                else if(dist[nodes.get(pos).position] > dist[toAdd.position])
                    pos -= Math.round(divisor/2);
                else if(nodes.get(pos).position < toAdd.position)
                    pos += Math.round(divisor/2);
                else if(nodes.get(pos).position > toAdd.position)
                    pos -= Math.round(divisor/2);
                else
                    return pos;

                divisor = divisor/2;
            }
            // The last step moves without a comparison, so pos can end one before toAdd's place.
            if(pos < nodes.size() && (dist[nodes.get(pos).position] < dist[toAdd.position]
                    || dist[nodes.get(pos).position] == dist[toAdd.position] && nodes.get(pos).position < toAdd.position))
                pos++;
            return pos;
        }
    }

    public void createGraph(MapItenaryModel model){
        int size = model.getVertices().size();
        graph = new Graph(size);
        for(GEdgeData edge : model.getEdges()){
            // Distances become integer costs in thousandths, truncated: 1.2345 becomes 1234.
            int cost = (int)(edge.getDistance()*1000);
            // Vertex ids are decimal strings that must index 0 to vertex count - 1.
            addEdge(Integer.parseInt(edge.getVertices().get(0)),
                    Integer.parseInt(edge.getVertices().get(1)), cost);
        }
    }

    //Basic structure to store info about the graph
    private class Graph{
        ArrayList<Node> nodes = new ArrayList<Node>();
        private Graph(int size){
            for(int i = 0; i < size; i++){
                Node u = new Node();
                u.position = i;
                u.cost = Integer.MAX_VALUE;
                nodes.add(u);
            }
        }
    }

    //Basic structure to store the info for an edge of a node
    private class Node{
        ArrayList<Node> nodes = new ArrayList<Node>();
        int position; //Position in the array
        int cost; //The cost to get to this place;
    }

    //Add and edge to add to the Graph data structure
    private void addEdge(int a, int b, int cost){
        Node forA = new Node();
        forA.cost = cost;
        forA.position = b;

        graph.nodes.get(a).nodes.add(forA);

        Node forB = new Node();
        forB.cost = cost;
        forB.position = a;

        graph.nodes.get(b).nodes.add(forB);
    }

    //Run the dijkstra algorithm. Return the order to get from 'from' to 'to'
    public int[] execute(int from, int to){
        int[] previousPos = new int[graph.nodes.size()];
        dist = new int[graph.nodes.size()];

        PriorityQueue q = new PriorityQueue();
        for(int i = 0; i < graph.nodes.size(); i++){
            dist[i] = Integer.MAX_VALUE;
            previousPos[i] = -1;
            q.add(i, dist[i], graph.nodes.get(i).nodes);
        }

        dist[from] = 0;
        // Marks the start so the walk back in returnArray ends there.
        previousPos[from] = from;
        // Sorted once after the start gets cost 0, so the start is dequeued first.
        Collections.sort(q.nodes, new Comparator<Node>() {
            @Override
            public int compare(Node a, Node b) {
                return (dist[a.position] - dist[b.position] != 0 ? dist[a.position] - dist[b.position] :
                        a.position - b.position);
            }
        });
        while(!q.nodes.isEmpty()){
            Node u = q.nodes.remove(0);
            int upos = u.position;
            // Once the target is dequeued its distance is final, so the search stops.
            if(upos == to){
                break;
            }
            // The remaining vertices cannot be reached from the start, so none can be relaxed.
            if(dist[upos] == Integer.MAX_VALUE){
                break;
            }

            for(Node node : u.nodes){
                if(dist[node.position] > dist[upos] + node.cost){
                    // Must run before dist changes, because the search finds the node by its
                    // current distance.
                    q.preUpdatePosInArray(node);

                    dist[node.position] = dist[upos] + node.cost;

                    q.postUpdatePosInArray(q.nodes.get(q.savedPos));
                    previousPos[node.position] = upos;
                }
            }
        }

        // Result runs from 'to' back to 'from'; e.g. the path 0, 2, 5 for execute(0, 5) returns
        // [5, 2, 0].
        // A target not reachable from the start has no path.
        if(dist[to] == Integer.MAX_VALUE){
            return new int[0];
        }
        toReturn = new int[graph.nodes.size()+1];
        toReturn[0] = to;
        returnArray(to, previousPos, from, 1);

        int i = 0;
        for(; i < toReturn.length; i++) if(toReturn[i] == from) break;
        int [] toReturnCamera = new int[i+1];
        System.arraycopy(toReturn, 0, toReturnCamera, 0, toReturnCamera.length);
        return toReturnCamera;
    }

    private void returnArray(int to, int[] previousPos, int from, int index){
        if(to != from){
            toReturn[index] = previousPos[to];
            returnArray(previousPos[to], previousPos, from, index+1);
        }else
            toReturn[index] = from;
    }
}
