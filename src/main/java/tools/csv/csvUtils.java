/*
 * A command-line tool for tab-separated text files. `main` picks a command from the first
 * argument: per-group top-N rows, joins of several files on a key column, value counts, the N
 * largest numbers in one column, or sliding-window high/low counts. Each command reads its input
 * line by line, writes tab-separated results to standard output, and writes progress or errors to
 * standard error. The join commands share helpers that build one key-to-rows map per file, in file
 * order. Each helper appends that file's column count to a shared rowLengths list and its keys to
 * a shared key set, so entry i of every list belongs to file i.
 */
package tools.csv;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import tools.utils.general;

public class csvUtils {
	final static String sep = "\t";

	public static void main(String[] args) throws Exception {
		if (args.length > 0){
			// The top commands need exactly five arguments: command, file, parent column, sort
			// column and row count.
			if ((args[0].equals("topAsc")) && (args.length == 5)){
				top(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), true);
			} else if ((args[0].equals("topDesc")) && (args.length == 5)){
				top(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), false);
			} else if ((args[0].equals("join")) && (args.length > 3)){
				ArrayList<String> files = new ArrayList<String>(); 
				// Every argument between the command and the last one is a file name, and the last
				// one is the key column shared by all files. For example, "join a.tsv b.tsv 0"
				// gives files [a.tsv, b.tsv] with key 0. Requiring more than three arguments means
				// at least two files.
				for (int i = 1; i < (args.length-1); i++){files.add(args[i]);}
				join(files, Integer.parseInt(args[args.length-1]));
			} else if ((args[0].equals("leftjoin")) && (args.length > 3)){
				ArrayList<String> files = new ArrayList<String>(); 
				for (int i = 1; i < (args.length-1); i++){files.add(args[i]);}
				leftjoin(files, Integer.parseInt(args[args.length-1]));
			} else if ((args[0].equals("nLargest")) && (args.length == 4)){
				nLargestNumber(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
			} else if ((args[0].equals("tabulatedTopOnly")) && (args.length == 2)){
				// accepted but does nothing
			} else if ((args[0].equals("counts")) && (args.length > 2)){
				counts(args[1],Integer.parseInt(args[2]));
			
			} else if ((args[0].equals("slidingWindowHighLow")) && (args.length > 5)){
				slidingWindowHighLow(general.getBufferedReader(args[1]),Double.parseDouble(args[2]), Integer.parseInt(args[3]),Integer.parseInt(args[4]),Integer.parseInt(args[5]));
			} else {
				// An unknown command or a wrong argument count prints the usage text and ends the
				// process with a nonzero status.
				System.err.println(printHelp());
				System.exit(616);
			}
		} else {
			System.err.println(printHelp());
			System.exit(616);
		}
	}
	private static String printHelp(){
		String help = "Usage: csvUtils <cmd> <input>\n";
		help += "where <cmd> is:\n";
		help += "top(Asc/Desc) - extracts the top n results for column p with regard to column s in a csv file (tab separated). Column s must hold numbers. Column count starts with 0.\n";
		help += "\t<input> = <csvFile> <p> <s> <n>\n";
		help += "join - joins the the csv-files on the key column given by the number (starting from 0)\n";
		help += "\t<input> = <csvFile 1> .. <csvFile n> <key>\n";
		help += "leftjoin - joins the the second to nth csv-files on the key column given by the number (starting from 0) to the first one\n";
		help += "\t<input> = <csvFile 1> .. <csvFile n> <key>\n";		
		help += "counts - creates a count table for column n (column count starts with 0)\n";
		help += "\t<input> = <csvFile> <n>\n";
		help += "nLargest - Select N largest from column i\n";
		help += "\t<input> = <csvFile (- stdin)> <i> <N>\n";
		help += "slidingWindowHighLow - assumes a bisSNP bed format file. Counts the number above and below the frequency cutoff that passes the coverage cutoff.\n";
		help += "\t<input> = <bisSNP bed file> <frequency cutoff> <coverage cutoff> <sliding window size> <step size>\n";
		return(help);
	}
	
	
	/**
	 * Each data row is classified as low coverage (0), low frequency (-1) or high (1). A FIFO of
	 * these classes, with a parallel FIFO of start positions, forms the window, and countHigh and
	 * countLow track how many -1 and 1 entries it holds. Every pop has to undo its entry's count,
	 * or the printed counts drift.
	 */
	public static void slidingWindowHighLow(BufferedReader bedFile, double freqCut, int covCut, int winSize, int stepSize) throws Exception{
		// The first line is discarded as a header.
		bedFile.readLine();
		String curChr = "";
		int countHigh = 0;
		int countLow = 0;
		int rowCount = 0;
		LinkedList<String> positions = new LinkedList<String>();
		LinkedList<Integer> freqAssignment = new LinkedList<Integer>();
		
		String s1 = bedFile.readLine();
		while (s1 != null){
			if (rowCount%1000==0) System.err.print(rowCount+"\r");
			String[] l = s1.split("\t");
			// Rows with fewer than six columns are skipped but still counted in rowCount.
			if (l.length > 5) {

				// Rows of one contig must be consecutive. If a contig reappears later, it starts a
				// fresh, empty window.
				if (!curChr.equals(l[0])){
					// reset on new contig
					countHigh = 0;
					countLow = 0;
					positions = new LinkedList<String>();
					freqAssignment = new LinkedList<Integer>();
					curChr = l[0];
				}
				
				
				positions.add(l[1]);
				// Coverage (column 4) is checked before frequency (column 3). A low-coverage row
				// therefore takes a window slot but adds to neither count.
				if (Integer.parseInt(l[4]) < covCut){
					// not sufficient coverage
					freqAssignment.add(0);
					
				} else if (Double.parseDouble(l[3]) < freqCut){
					countLow++;
					freqAssignment.add(-1);
				} else {
					countHigh++;
					freqAssignment.add(1);
				}
				// A window is printed once it holds winSize rows, so shorter contigs give no
				// output.
				if (freqAssignment.size() >= winSize){
					// window is full
					
					// make sure window is not larger than winSize 
					while (freqAssignment.size() > winSize){
						// pop takes the head, which is the oldest row because add appends at the
						// tail.
						switch (freqAssignment.pop()){
							case -1:
								countLow--;
								break;
							case 1:
								countHigh--;
								break;
							default:
								break;
						}
						positions.pop();
					}
					// print result
										
					System.out.println(curChr + "\t" + positions.peekFirst()+"\t"+l[2]+"\t"+countHigh);
					System.out.println(curChr + "\t" + positions.peekFirst()+"\t"+l[2]+"\t"+(-countLow));
					// remove step, but keep old stuff
					while (freqAssignment.size() > (winSize-stepSize)){
						switch (freqAssignment.pop()){
							case -1:
								countLow--;
								break;
							case 1:
								countHigh--;
								break;
							default:
								break;
						}					
						positions.pop();
					}									
				}
			}
			s1 = bedFile.readLine();
			rowCount++;
		}
		System.err.print(rowCount+"\n");		
	}
	
	
	// Select N largest from column i 
	public static void nLargestNumber(String file, int i, int N) throws Exception{
		// A file name of "-" reads from standard input instead of a file.
		BufferedReader in = null;
		if (file.equals("-")){
			in = new BufferedReader(new InputStreamReader(System.in));
		} else {
			in = new BufferedReader(new FileReader(file));
		}
		// Buffer of candidate values, allowed to grow to 1.5·N before being cut back to the N
		// largest.
		LinkedList<Double> data = new LinkedList<Double>();
		
		boolean unSorted = true;
		int count = 0;
		
		for (String s = in.readLine(); s != null; s = in.readLine()){
			// print progress
			if (count%10000==0){
				if (unSorted){System.err.print("     " + count + "\r");}
				else {System.err.print("     " + count + "  smallest:" + data.get(0) + "\r");}
			}
			
			// parse file
			String[] l = s.split("\t");
			// Lines with no column i are skipped.
			if (l.length > i){
				double d = Double.parseDouble(l[i]);
				// Until the first truncation every value is kept. After it, the list head is the
				// smallest of the kept values, because later appends are all at least as large, so
				// smaller values can be dropped at once.
				if (unSorted || d >= data.getFirst()){
					data.add(d);
				}
			}
			
			// truncate when list grows 50% too large
			if (data.size() > 1.5 * N ){
				Collections.sort(data);
				while(data.size() > N){data.poll();}
				unSorted = false;
			}
			count++;
		}
		in.close();
		
		Collections.sort(data);
		System.err.println("     " + count + "  smallest:" + data.get(0));
		
		// truncate when list is too large
		while(data.size() > N){data.poll();}

		// output result
		while (data.size() >0){
			// Values come out in ascending order, smallest of the N first.
			System.out.println(data.poll());
		}
		
	}
	
	
	/**
	 * Counts how often each distinct value appears in column n. Lines too short for column n are
	 * reported on standard error and left out. Output order follows HashMap iteration and is
	 * unspecified.
	 */
	public static void counts(String file, int n) throws Exception{
		BufferedReader in = new BufferedReader(new FileReader(file));
		HashMap<String, Integer> counts = new HashMap<String,Integer>();
		
		for (String s = in.readLine(); s != null; s = in.readLine()){
			String[] l = s.split("\t");
			if (n >= l.length){
				System.err.println("line does not contain n="+n+"columns:\n" + s);
			} else {
				if (counts.containsKey(l[n])){
					counts.put(l[n], counts.get(l[n])+ 1);					
				} else {
					counts.put(l[n], 1);
				}
			}
		}
		for (String value:counts.keySet()){
			System.out.println(value + "\t" + counts.get(value));
		}
		in.close();
	}
	
	
	/**
	 * Uses the same key column for every file.
	 */
	public static void join(ArrayList<String> files, int key) throws Exception{
		ArrayList<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < files.size(); i++){keys.add(key);}
		join(files, keys);
	}
	public static void leftjoin(ArrayList<String> files, int key) throws Exception{
		ArrayList<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < files.size(); i++){keys.add(key);}
		leftjoin(files, keys);
	}
	
	/**
	 * Reads the whole file and groups its rows by the value in column curKey, keeping every row of
	 * a repeated key in file order. Every key is also added to keyNames. The column count appended
	 * to rowLengths comes from the first line only.
	 */
	public static HashMap<String, ArrayList<String[]>> join_gatherKeys(ArrayList<Integer> rowLengths, HashSet<String> keyNames, String fileName, int curKey) throws Exception{
		HashMap<String, ArrayList<String[]>> curMap = new HashMap<String, ArrayList<String[]>>();
		BufferedReader file = new BufferedReader(new FileReader(fileName));
		String s = file.readLine();
		
		// get number of values in each row
		rowLengths.add(s.split("\t").length);
		// If the first row has 3 columns, valid keys are 0 to 2. A key of 3 gives 3-1 < 3, so the
		// reader is closed and the method aborts.
		if (rowLengths.get(rowLengths.size()-1)-1<curKey){
			file.close();
			throw new Exception("ERROR: The key index ("+curKey+") in file " + fileName + " is higher than the number of items in a row (" + rowLengths.get(rowLengths.size()-1));	
		}
		
		// make a map of all rows
		String[] l = new String[1]; 
		while(s != null){
			try{
				l = s.split("\t");
				keyNames.add(l[curKey]);
				if (!curMap.containsKey(l[curKey])){curMap.put(l[curKey], new ArrayList<String[]>());}
				curMap.get(l[curKey]).add(l);
			} catch (NullPointerException e){
				System.out.println("ERR:" + s);
				System.out.println(l.length);
			}
			s = file.readLine();
		}
		file.close();
		return(curMap);
	}
	/**
	 * Same as join_gatherKeys but allows one row per key. Any repeated key value in the file
	 * aborts the join.
	 */
	public static HashMap<String, String[]> join_gatherUniqueKeys(ArrayList<Integer> rowLengths, HashSet<String> keyNames, String fileName, int curKey) throws Exception{
		HashMap<String, String[]> curMap = new HashMap<String, String[]>();
		
		for (ArrayList<String[]> v: join_gatherKeys(rowLengths, keyNames, fileName, curKey).values()){
			if (v.size() > 1) throw new Exception("ERROR The key for file "+ fileName +" is not unique");
			curMap.put(v.get(0)[curKey], v.get(0));
		}
		return(curMap);
	}


	/**
	 * Keeps only rows whose key is already in keyNames and adds no new keys. A left join therefore
	 * outputs exactly the keys of the first file.
	 */
	public static HashMap<String, ArrayList<String[]>> join_gatherAlreadyPresentKeys(ArrayList<Integer> rowLengths, HashSet<String> keyNames, String fileName, int curKey) throws Exception{
		HashMap<String, ArrayList<String[]>> curMap = new HashMap<String, ArrayList<String[]>>();
		BufferedReader file = new BufferedReader(new FileReader(fileName));
		String s = file.readLine();
		
		// get number of values in each row
		rowLengths.add(s.split("\t").length);
		if (rowLengths.get(rowLengths.size()-1)-1<curKey){
			file.close();
			throw new Exception("ERROR: The key index ("+curKey+") in file " + fileName + " is higher than the number of items in a row (" + rowLengths.get(rowLengths.size()-1));	
		}
		
		// add all rows that exists already in keyNames
		while(s != null){
			String[] l = s.split("\t");
			if (keyNames.contains(l[curKey])){
				if (!curMap.containsKey(l[curKey])){curMap.put(l[curKey], new ArrayList<String[]>());}
				curMap.get(l[curKey]).add(l);				
			}
			s = file.readLine();
		}
		file.close();
		return(curMap);
	}
		

	/**
	 * The header repeats each file name once per non-key column. A 3-column file, for example,
	 * contributes two header cells.
	 */
	private static void join_printMap(ArrayList<HashMap<String, ArrayList<String[]>>> map, ArrayList<Integer> rowLengths, HashSet<String> keyNames, ArrayList<String> files, ArrayList<Integer> keys) throws Exception{
		// print header
		System.out.print("key");
		for (int i = 0; i < files.size(); i++){
			String file = files.get(i);
			for (int j = 0; j < rowLengths.get(i)-1; j++){System.out.print("\t" + file);}
		}
		System.out.println();
		
		// print rows
		for (String key: keyNames){join_printMap_line_recursive(map, rowLengths, keys, key, 0, key);}		
	}
	/**
	 * Builds the cross product of matching rows level by level, one level per file. Each matching
	 * row of file `level` appends its non-key columns and recurses. A file without the key appends
	 * one N/A per non-key column instead. A full line is printed once every file has contributed.
	 * For example, 2 rows for a key in file A and 3 in file B give 6 output lines.
	 */
	private static void join_printMap_line_recursive(ArrayList<HashMap<String, ArrayList<String[]>>> map, ArrayList<Integer> rowLengths, ArrayList<Integer> keys, String key, int level, String curLine){
		if (level != map.size()){
			int curKey = keys.get(level);
			if (map.get(level).containsKey(key)){
				for (String[] l: map.get(level).get(key)){
					String addon = "";
					for (int i=0; i<rowLengths.get(level); i++){
						if (i!=curKey){addon += "\t" + l[i];}
					}
					
					join_printMap_line_recursive(map, rowLengths, keys, key, level+1, curLine + addon);				
				}
			} else {
				String addon = "";
				for (int i = 0; i < rowLengths.get(level)-1; i++){
					addon+= "\tN/A";
				}
				join_printMap_line_recursive(map, rowLengths, keys, key, level+1, curLine + addon);
			}
		} else {
			System.out.println(curLine);
		}
	}
	
	
	/**
	 * The first file keeps all its rows, and later files only add rows whose keys occur in the
	 * first file. Repeated keys multiply output lines as in join_printMap_line_recursive.
	 */
	public static void leftjoin(ArrayList<String> files, ArrayList<Integer> keys) throws Exception{
		if (files.size() != keys.size()) throw new Exception("ERROR: Different amount of files and keys");
		ArrayList<Integer> rowLengths = new ArrayList<Integer>();
		ArrayList<HashMap<String,ArrayList<String[]>>> map = new ArrayList<HashMap<String,ArrayList<String[]>>>();
		HashSet<String> keyNames = new HashSet<String>();

		// build the map of all rows in first file
		map.add(join_gatherKeys(rowLengths, keyNames, files.get(0), keys.get(0)));
		
		// build map for second to last file
		for (int i = 1; i < files.size();i++){
			map.add(join_gatherAlreadyPresentKeys(rowLengths, keyNames, files.get(i), keys.get(i)));
		}
		
		join_printMap(map, rowLengths, keyNames, files, keys);
	}
	
	/**
	 * A full outer join over the union of all files' keys, with each key required to be unique
	 * within its file. Files lacking a key get N/A cells. Rows are printed in HashSet order, not
	 * file order.
	 */
	public static void join(ArrayList<String> files, ArrayList<Integer> keys) throws Exception{
		if (files.size() != keys.size()) throw new Exception("ERROR: Different amount of files and keys");
		ArrayList<Integer> rowLengths = new ArrayList<Integer>();
		ArrayList<HashMap<String,String[]>> map = new ArrayList<HashMap<String,String[]>>();
		HashSet<String> keyNames = new HashSet<String>();

		// build the maps of all rows in every file
		for (int i = 0; i < files.size();i++){
			map.add(join_gatherUniqueKeys(rowLengths, keyNames, files.get(i), keys.get(i)));
		}
		
		// print header
		System.out.print("key");
		for (int i = 0; i < files.size(); i++){
			String file = files.get(i);
			for (int j = 0; j < rowLengths.get(i)-1; j++){System.out.print("\t" + file);}
		}
		System.out.println();
		
		// print rows
		for (String key: keyNames){
			System.out.print(key);
			for (int i = 0; i < files.size(); i++){
				if (map.get(i).containsKey(key)){
					String[] l = map.get(i).get(key);
					int curKey = keys.get(i);
					for (int j=0; j<rowLengths.get(i); j++){
						if (j!=curKey){System.out.print("\t" + l[j]);}
					}
				} else {
					for (int j = 0; j < rowLengths.get(i)-1; j++){
						System.out.print("\tN/A");
					}
				}
			}
			System.out.println();
		}	
	}
	/**
	 * Groups lines by the value in column parentField and keeps, per group, at most `number` lines
	 * ranked by column sortField. The asc flag keeps the smallest values, otherwise the largest.
	 * `limit` holds the worst value currently kept for each group, so most lines are rejected
	 * without a scan.
	 */
	public static void top(String csvFile, int parentField, int sortField, int number, boolean asc) throws Exception{
		BufferedReader in = new BufferedReader(new FileReader(csvFile));
		HashMap<String, ArrayList<csvUtils_sortObject>> tops = new HashMap<String, ArrayList<csvUtils_sortObject>>();
		HashMap<String, Double> limit = new HashMap<String, Double>();
		
		// add all records to populate 'tops'
		for (String s = in.readLine(); s != null; s = in.readLine()){
			String[] l = s.split("\t");
			csvUtils_sortObject so = new csvUtils_sortObject(s, l[parentField], Double.parseDouble(l[sortField]));
			
			
			if (tops.containsKey(so.getKey())){
				ArrayList<csvUtils_sortObject> sortList = tops.get(so.getKey());
				
				// only sort if the list is not full yet OR the value is better than the limit
				if (sortList.size() < number || so.getValue() < limit.get(so.getKey()) == asc){
					// find position in sortList
					int pos = 0;
					// With asc the scan passes entries not larger than the new value, so the list
					// stays ascending and ties go after existing entries. Without asc it passes
					// larger entries, so the list stays descending and ties go before.
					while (pos < sortList.size() && pos < number && so.getValue() < sortList.get(pos).getValue()!=asc){
						pos++;
					}
					
					sortList.add(pos,so);
					
					
					// shorten list to be at most 'number' long
					while (sortList.size() > number) {sortList.remove(number);}
					// set new limit value
					limit.put(so.getKey(), sortList.get((sortList.size()<number?sortList.size():number) - 1).getValue());					
				}
			} else {
				ArrayList<csvUtils_sortObject> sortList =new ArrayList<csvUtils_sortObject>();
				sortList.add(so);
				tops.put(so.getKey(), sortList);
				limit.put(so.getKey(), so.getValue());
			}
		}		
		
		// output results the easy way (not sorted on parentField)
		for (String key: tops.keySet()){
			for (csvUtils_sortObject sorted: tops.get(key)){
				System.out.println(sorted.getS());
			}
		}
		
		in.close();
	}	
}
