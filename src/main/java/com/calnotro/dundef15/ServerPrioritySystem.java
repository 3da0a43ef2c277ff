package com.calnotro.dundef15;

import java.util.ArrayList;
import java.util.Random;

/**
 * Orders download servers into priority blocks and hands them out one at a time.
 */
class ServerPrioritySystem {
	
	/**
	 * A single server URL, with a flag recording whether it has been handed out.
	 */
	class FServerList{
		public String DownloadURL;
		public boolean bWasUsed;
		
		public FServerList(String InDownloadURL)
		{
			bWasUsed = false;
			DownloadURL = InDownloadURL;
		}
		
		public String Use()
		{
			bWasUsed = true;
			return DownloadURL;
		}
		
		public boolean WasUsed()
		{
			return bWasUsed;
		}
	}
	
	class FServerBlock {
		public ArrayList<FServerList> ServerLists;
		public int Priority;
		public int CurrentIndex;
		public int AmmountUsed;
		
		public FServerBlock(String InDownloadUrl, int InPriority)
		{
			ServerLists = new ArrayList<FServerList>();
			CurrentIndex = 0;
			AmmountUsed = 0;
			Priority = InPriority;
			
			ServerLists.add(new FServerList(InDownloadUrl));
		}
		
		/**
		 * Picks a random start point within the block. The rotation then still visits each server
		 * once.
		 */
		public void Randomize()
		{
			if (ServerLists.size() > 1)
			{
				Random randomGen = new Random();
				CurrentIndex = randomGen.nextInt(ServerLists.size());
			}
		}

		public boolean HasNextServer() {
			// Each block hands out each of its servers exactly once, counted by AmmountUsed rather
			// than the flags.
			return (AmmountUsed < ServerLists.size());
		}

		public String GrabNextServer() {
			if (HasNextServer())
			{
				String FoundServer = ServerLists.get(CurrentIndex).Use();
				
				// Wraps around. For example, with 3 servers starting at 2 the order is 2, 0, 1.
				CurrentIndex = (CurrentIndex + 1) % ServerLists.size(); 
				AmmountUsed++;
				
				return FoundServer;
			}

			System.out.println("GrabNextServer called to many times!!!");
			return "";
		}
		
		void PrintInfo() {
			System.out.println(" - Priority: " + Priority);
			for (int ListIter = 0; ListIter < ServerLists.size(); ListIter++)
			{
				System.out.println(ServerLists.get(ListIter).DownloadURL);
			}
		}
	}
	
	public ArrayList<FServerBlock> ServerBlocks;
	public int CurrentServerIndex;
	
	public ServerPrioritySystem()
	{
		ServerBlocks = new ArrayList<FServerBlock>();
		CurrentServerIndex = 0;
	}
	
	void PushNewServer(String InDownloadUrl, int InPriority)
	{
		// go through and find the block with matching priority
		// or the block to insert behind
		int InsertPlace = -1;
		// Blocks are kept in ascending order of priority. InsertPlace ends up just after the last
		// block whose priority is lower.
		for (int BlockIter = 0; BlockIter < ServerBlocks.size(); BlockIter ++)
		{
			// found one with the correct priority, add to the list
			if (ServerBlocks.get(BlockIter).Priority == InPriority)
			{
				ServerBlocks.get(BlockIter).ServerLists.add(new FServerList(InDownloadUrl));
				return;
			}
			
			// found a place to insert
			if (InPriority > ServerBlocks.get(BlockIter).Priority)
			{
				InsertPlace = BlockIter + 1;
			}
		}
		
		// insert in the correct place
		if (InsertPlace != -1)
		{
			ServerBlocks.add(InsertPlace, new FServerBlock(InDownloadUrl, InPriority));
		}
		else
		{
			// With no lower-priority block found, this goes in front of all the others.
			ServerBlocks.add(0, new FServerBlock(InDownloadUrl, InPriority));
		}
	}
	
	void Reset()
	{
		ServerBlocks.clear();
		CurrentServerIndex = 0;
	}
	
	void CompletePushedList()
	{
		for (int BlockIter = 0; BlockIter < ServerBlocks.size(); BlockIter++)
		{
			ServerBlocks.get(BlockIter).Randomize();
		}
	}
	
	/**
	 * Assumes at least one block has been pushed; with none, get throws. It also assumes a block
	 * after the current one still has servers to give.
	 */
	boolean HasNextServer()
	{
		// first check our current block
		if (ServerBlocks.get(CurrentServerIndex).HasNextServer())
		{
			return true;
		}
		
		return (CurrentServerIndex + 1) != ServerBlocks.size();
	}
	
	String GrabNextServer()
	{
		if (HasNextServer())
		{
			if (ServerBlocks.get(CurrentServerIndex).HasNextServer())
			{
				return ServerBlocks.get(CurrentServerIndex).GrabNextServer();
			}
			
			CurrentServerIndex++;
			
			// Moves to the next block only after the current one is used up. That block has at
			// least one server, since each block is created with one.
			return ServerBlocks.get(CurrentServerIndex).GrabNextServer();
		}
		
		// return an empty string
		return "";
	}
	
	void PrintInfo()
	{
		System.out.println("========== SERVERS =========");
		for (int BlockIter = 0; BlockIter < ServerBlocks.size(); BlockIter++)
		{
			ServerBlocks.get(BlockIter).PrintInfo();
		}
		System.out.println("========== END SERVERS =========");
	}
}
