/*
 * Lets the user pick which extra files from a local SQLite "fileList" table go onto the device's
 * extra memory. It then drives a step machine that first simulates the run to total the bytes,
 * asks for confirmation, and then downloads, checks, unpacks and writes each chosen file plus a
 * file allocation table (FAT). All progress lives in the shared UpdaterInfo: step and substep, row
 * cursor, file index, memory block and FAT buffers. programFirmware is re-entered directly, from
 * notifyWeb after a download and from notifyListener after each device reply, so each substep must
 * leave UpdaterInfo ready for the next call. programFile sends one chunk per call and clears the
 * programming task once the file is fully sent.
 */
package com.valvirex.iidcontrolbase.gui.updater;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataDownloadListener;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.CRC32;

public class UpdaterFlashSelectionFragment extends BaseFragment implements WebDataListener, WebDataDownloadListener, GapProtocolListener  {

	//CONSTANTS
	public static final int EXTRA_FILE_FETCH_DATA          = 0;
	/**
	 * Substep codes kept in UpdaterInfo while the step is PROGRAM_PROGRAM_EXTRA_FILES;
	 * programFirmware and notifyListener branch on them, and FETCH_DATA (0) matches no branch in
	 * programFirmware.
	 */
	public static final int EXTRA_FILE_EXTRACT_DATA        = 1;
	public static final int EXTRA_FILE_DOWNLOAD_FILE       = 2;
	public static final int EXTRA_FILE_PROGRAM_FILE        = 3;
	public static final int EXTRA_FILE_PROGRAM_FAT         = 4;
	public static final int EXTRA_FILE_READ_FAT_HEADER     = 5;

	/**
	 * Shared updater state; every step reads and writes it, and it carries progress between
	 * separate calls into programFirmware.
	 */
	UpdaterInfo updaterInfo;

	ToolBarView tab;
	ListView table;
	ExtraFileAdapter adapter;

	/**
	 * One-based counter shown as "n/m" in the programming text; it is distinct from UpdaterInfo's
	 * zero-based file index, which tracks the database row and the matching extra-files entry.
	 */
	int currentFileIndex;

	/**
	 * List adapter whose rows are the blocks preselected by setupExtraFiles.
	 */
	private class ExtraFileAdapter extends BaseAdapter {
		private ArrayList<UpdaterExtraMemBlock> elements;
		private final Context ctx;

		private ExtraFileAdapter(Context context) {
			ctx = context;
			// setupExtraFiles also rebuilds UpdaterInfo's full extra-files list, so the adapter
			// and UpdaterInfo hold blocks from the same pass.
			elements = setupExtraFiles();
		}

		@Override
		public boolean areAllItemsEnabled() { return true; }

		@Override
		public boolean isEnabled(int position) { return true; }

		@Override
		public int getCount() { return elements.size(); }

		@Override
		public boolean isEmpty() { return getCount() == 0; }

		@Override
		public Object getItem(int position) { return this.elements.get(position); }

		@Override
		public long getItemId(int position) { return 0; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are always CellViews, so a recycled convertView is cast back directly.
			if (convertView == null) convertView = new CellView(this.ctx, CellViewType.DOUBLE_HORIZONTAL, true);

			UpdaterExtraMemBlock block = this.elements.get(position);
			CellView cv = (CellView) convertView;
			cv.updateCell(position, this.getCount());
			cv.setDisplayingRightView(false);
			cv.setPrimaryLabel(String.format(Locale.CANADA, "%s", block.getFriendlyName()));

			// The size or "active" text is set only for rows whose stored active flag is 0.
			if(block.getActive() == 0) {
				cv.setSecondaryLabel(sizeStringInRow(block));
			}

			// Re-applies the check mark from the block on every bind, because the ListView keys
			// its checked state by position and rows are recycled.
			table.setItemChecked(position, block.isUserChosen());

			return convertView;
		}
	}

	/**
	 * Builds UpdaterInfo's extra-file list as soon as the fragment is constructed, which needs
	 * UpdaterInfo to already hold the database; onCreateView builds it again through the adapter.
	 */
	public UpdaterFlashSelectionFragment(UpdaterInfo ui) {
		updaterInfo = ui;
		setupExtraFiles();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.setBaseActivity((BaseActivity) getActivity());
		this.setViewName(getResources().getString(R.string.updater_extra_files));

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		LinearLayout viewGroup = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		viewGroup.setLayoutParams(layoutParams);

		//Create the adapter
		adapter = new ExtraFileAdapter(getBaseActivity());

		CheckedTextView paneTitle = GlobalFunctions.createLabel(this.getBaseActivity(), this.getBaseActivity().getString(R.string.files_title), LabelStyle.TABLE_HEADER);

		table = GlobalFunctions.createListView(this.getBaseActivity());
		LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
		table.setLayoutParams(tableParams);
		table.setAdapter(adapter);
		// Multiple choice lets several rows show checks at once; the checks are driven from the
		// blocks, not read back from the list.
		table.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UpdaterExtraMemBlock block = adapter.elements.get(position);

				// Files the tool already holds cannot be toggled; clicking them leaves their
				// chosen flag unchanged.
				if(!block.getActiveInTool()) {
					block.setUserChosen(!block.isUserChosen());
					table.setItemChecked(position, block.isUserChosen());
				}
			}
		});

		//Tab View
		tab = GlobalFunctions.createToolBarView(this.getBaseActivity());
		// The toolbar is shown only if at least one file starts out chosen.
		updateTabVisibility();

		Button buttonFlash = GlobalFunctions.createButton(this.getBaseActivity(), this.getResources().getString(R.string.reflash_update), ButtonStyle.TEXT);
		buttonFlash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Update");

				// The HUD gets this fragment as its listener, so the user's answer to the later
				// confirmation dialog returns through notifyListener.
				getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, (UpdaterFlashSelectionFragment) getThis());

				// The first pass is a simulation: nothing is sent, and bytes are only counted to
				// estimate programming time.
				updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_PROGRAM_EXTRA_FILES);

				// When the CPak order is 1, the FAT header read is skipped and the run goes
				// straight to reading the file list.
				if((updaterInfo.getCurrentFirmware().getCPak().getOrder() == 1)) {
					updaterInfo.setCurrentSubStep(EXTRA_FILE_EXTRACT_DATA);
				} else {
					updaterInfo.setCurrentSubStep(EXTRA_FILE_READ_FAT_HEADER);
				}

				updaterInfo.setSimulateProgMode(true);
				updaterInfo.setBytesToProgram(0);

				// init data
				programFirmware();
			}
		});

		tab.removeAllButtons();
		tab.addButton(buttonFlash);

		//Setup the view layout
		viewGroup.addView(paneTitle);
		viewGroup.addView(table);
		viewGroup.addView(tab);

		return this.finalizeFragment(viewGroup);
	}

	/**
	 * Handles both device replies and the user's dialog answer; each accepted reply calls
	 * programFirmware to advance the current substep.
	 */
	@Override
	public void notifyListener(GapQueryData data) {
		// A positive answer restarts the run for real at EXTRACT_DATA. The FAT table and FAT end
		// from the simulated pass are kept, since only READ_FAT_HEADER clears them.
		if(data.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
			GapProtocolModel.singleton.getResponseListener().setButtonMode(DialogButtons.NONE);

			updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_PROGRAM_EXTRA_FILES);
			updaterInfo.setCurrentSubStep(1);
			updaterInfo.setSimulateProgMode(false);

			programFirmware();
		} else if(data.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE) {
			// A negative answer closes the dialog without writing anything.
			GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
		}

		if(data.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
			// Reply to a block write. If the first char is 'E', programFirmware is not called and
			// the chain stops here; anything else sends the next chunk or moves on.
			if(data.getRequest() == 0x54) {
				byte[] readData = GapProtocolModel.getUpdaterResponseBuffer();
				char[] chars = new String(readData, StandardCharsets.ISO_8859_1).toCharArray();

				if(chars[0] != 'E') {
					this.programFirmware();
				}
			}

			// Reply to a FAT memory read. The header holds 8 chars of FAT type, then three 4-byte
			// little-endian ints at offsets 8, 12 and 16: slot count, FAT end block and user id.
			// Example: bytes 03 01 00 00 at offset 8 give 3 + 1*256 = 259 slots.
			if(data.getRequest() == 0x57) {
				byte[] readData = GapProtocolModel.getUpdaterResponseBuffer();
				char[] chars = new String(readData, StandardCharsets.ISO_8859_1).toCharArray();
				String string = new String(chars);

				if(string.length() >= 8)
					string = string.substring(0, 8);

				int currentPos = 8;
				int extraMemFatSlots = (chars[currentPos] & 0xFF) << 0;
				currentPos++;
				extraMemFatSlots |= (chars[currentPos] & 0xFF) << 8;
				currentPos++;
				extraMemFatSlots |= (chars[currentPos] & 0xFF) << 16;
				currentPos++;
				extraMemFatSlots |= (chars[currentPos] & 0xFF) << 24;
				currentPos++;

				int extraMemFatEnd = (chars[currentPos] & 0xFF) << 0;
				currentPos++;
				extraMemFatEnd |= (chars[currentPos] & 0xFF) << 8;
				currentPos++;
				extraMemFatEnd |= (chars[currentPos] & 0xFF) << 16;
				currentPos++;
				extraMemFatEnd |= (chars[currentPos] & 0xFF) << 24;
				currentPos++;

				int extraMemFatUser = (chars[currentPos] & 0xFF) << 0;
				currentPos++;
				extraMemFatUser |= (chars[currentPos] & 0xFF) << 8;
				currentPos++;
				extraMemFatUser |= (chars[currentPos] & 0xFF) << 16;
				currentPos++;
				extraMemFatUser |= (chars[currentPos] & 0xFF) << 24;

				// A 21-byte reply holds only the header; longer replies carry slot entries and go
				// to the else branch.
				if(readData.length == 21) { // FAT header only
					// NO EXISTING FAT, OR FAT IS NOT FOR THIS USER
					if (!string.equalsIgnoreCase("GAPDFAT1") || (WebDataModel.getSharedInstance().getUser().getUid() != extraMemFatUser)) {
						// A wrong type or another user's id starts an empty FAT with zero slots
						// and a FAT end of 0, which makes EXTRACT_DATA place files 16 blocks past
						// the extra memory start.
						updaterInfo.setExtraMemFatType("GAPDFAT1");
						updaterInfo.setExtraMemFatSlots(0);
						updaterInfo.setExtraMemFatEnd(0);
						updaterInfo.setCurrentSubStep(1);

						programFirmware();
					} else {
						updaterInfo.setExtraMemFatType(string);
						updaterInfo.setExtraMemFatSlots(extraMemFatSlots);
						updaterInfo.setExtraMemFatEnd(extraMemFatEnd);

						// The header is valid for this user, so the full FAT is read from the CPak
						// start block; its longer reply is parsed in the else branch below.
						GapProtocolModel.requestUpdaterFatMemory(0x3F, updaterInfo.getCurrentFirmware().getCPak().getStartBlock(), this);
					}
				} else {
					//FILL IN OUR FAT TABLE
					int availableSlots = Math.max(0, (chars.length - 20) / 4);
					// Slot entries start at offset 20, four bytes each, and the count is capped by
					// both the header and the reply length. Example: 400 chars give (400-20)/4 =
					// 95 slots, so a header claiming 120 reads only 95.
					int slotCount = Math.min(extraMemFatSlots, availableSlots);
					for (int i = 0; i < slotCount; i++) {
						// Each entry holds a 3-byte little-endian block address and a hash in its
						// fourth byte; an address of 0 marks the slot unused, so both active flags
						// become 0.
						int newAddr = (chars[4 * i + 20] & 0xFF) << 0;
						newAddr |= (chars[4 * i + 21] & 0xFF) << 8;
						newAddr |= (chars[4 * i + 22] & 0xFF) << 16;
						int inActiveInTool = newAddr == 0 ? 0 : 1;
						int hash = (chars[4 * i + 23] & 0xFF);

						HashMap<String, String> currentFatEntry = new HashMap<>();
						currentFatEntry.put("position", String.valueOf(newAddr));
						currentFatEntry.put("active", String.valueOf(inActiveInTool));
						currentFatEntry.put("activeInTool", String.valueOf(inActiveInTool));
						currentFatEntry.put("hash", String.valueOf(hash));

						// Slots line up with extra-files rows by index; a slot beyond that list
						// only lands in the FAT table.
						if (i < updaterInfo.getExtraFiles().size()) {
							UpdaterExtraMemBlock block = updaterInfo.getExtraFiles().get(i);
							block.setActiveInTool(inActiveInTool == 1);
						}

						updaterInfo.getExtraMemFatTable().add(currentFatEntry);
					}

					//ON TO THE NEXT STEP!
					updaterInfo.setCurrentSubStep(EXTRA_FILE_EXTRACT_DATA);

					programFirmware();
				}
			}
		}
	}

	/**
	 * Mirrors download progress into the dialog as a percentage with one decimal place: 512000 of
	 * 2048000 bytes shows "25.0%".
	 */
	@Override
	public void notifyWebProgress(WebRequestData data) {
		if(GapProtocolModel.singleton.getResponseListener() != null) {
			GapProtocolModel.singleton.setProgress(data.getProgress());
			GapProtocolModel.singleton.getResponseListener().setTextLine(2, String.format(Locale.CANADA, "%.1f%%", data.getReceivedBytes() * 100.0f / data.getExpectedLength()));
			GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS);
		}
	}

	@Override
	public void notifyWeb(WebRequestData data) {
		// Replies are '|'-separated text decoded as ISO-8859-1, so each byte maps to exactly one
		// char.
		if(data.getCommandString().equalsIgnoreCase("requestUpdater") ||
				data.getCommandString().equalsIgnoreCase("requestWebConnect")) {
			String result = new String(data.getCurrentFile().fileData, StandardCharsets.ISO_8859_1);
			String[] substrings = result.split("\\|");

			// A login-style reply fills user and vehicle data from fields 2 to 9 and sets the
			// FETCH_DATA substep.
			if(substrings[0].equalsIgnoreCase("valid") && substrings[1].equalsIgnoreCase("SUCCESS")) {
				updaterInfo.setUsername(substrings[2]);
				updaterInfo.setWebStatus(substrings[3]);
				updaterInfo.setVehPlatform(substrings[4]);

				try {
					// A year that does not parse falls back to 2010.
					updaterInfo.setVehYear(Integer.parseInt(substrings[5]));
				}catch (Exception e){
					updaterInfo.setVehYear(2010);
				}
				updaterInfo.setUid(Integer.parseInt(substrings[6]));
				updaterInfo.setVehName(substrings[7]);
				updaterInfo.setFirstYear(substrings[9]);

				updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_PROGRAM_EXTRA_FILES);
				updaterInfo.setCurrentSubStep(0);

				return;
			}
			else if(substrings[0].equalsIgnoreCase("download")) {  // file download
				// remove myself from delegates
				WebDataModel.getSharedInstance().removeDownloadListener(this); // pop myself

				// The payload starts after a header whose length depends on the decimal CRC text
				// in field 2, and the last 9 bytes are trailer. Example: a 9-char CRC field gives
				// an offset of 6+4+2+9+6 = 27.
				int offset = 6 + 4 + 2 + substrings[2].length() + 6;
				byte[] fileData = Arrays.copyOfRange(data.getCurrentFile().fileData, offset, data.getCurrentFile().fileData.length - 9);

				CRC32 crc32 = new CRC32();
				crc32.update(fileData);

				long calculatedCRC = crc32.getValue();
				long extractedCRC = Long.parseLong(substrings[2]);

				// On a CRC mismatch the row cursor is closed and the dialog finished, so the run
				// ends without programming this file.
				if (calculatedCRC != extractedCRC) {
					updaterInfo.getDbStmt().close();
					GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
					return;
				}

				// The data goes through the chosen firmware's encryptIt and is uncompressed only
				// when the current file block is marked compressed. The result becomes the block's
				// data before PROGRAM_FILE starts.
				if (updaterInfo.getCurrentStep() == UpdaterSteps.PROGRAM_PROGRAM_EXTRA_FILES) {
					UpdaterFirmwareInfo fw = updaterInfo.getNextFirmwares().get(updaterInfo.getChosenFirmwareIndex());
					fw.encryptIt(fileData);

					byte[] decompressedArray;

					if(updaterInfo.getCurrentFileBlock().isCompressed()) {
						decompressedArray = updaterInfo.getCurrentFirmware().uncompressIt(fileData);
					} else {
						decompressedArray = fileData;
					}

					updaterInfo.setCurrentSubStep(EXTRA_FILE_PROGRAM_FILE);
					updaterInfo.getCurrentFileBlock().setFileData(decompressedArray);
				}

				this.programFirmware();

				return;
			}
		}
	}

	/**
	 * Runs the step machine for the extra-file pass. Substeps fall through within one call when a
	 * step ends synchronously, and return when waiting on the device, the web or the user. Skipped
	 * rows and finished files re-enter by recursion, one level per row.
	 */
	private void programFirmware() {
		if(updaterInfo.getCurrentStep() == UpdaterSteps.PROGRAM_PROGRAM_EXTRA_FILES) {
			// Starts a fresh FAT table and asks the device for the FAT header; notifyListener
			// picks up the reply.
			if(updaterInfo.getCurrentSubStep() == EXTRA_FILE_READ_FAT_HEADER) {
				updaterInfo.setExtraMemFatTable(new ArrayList<>());

				GapProtocolModel.requestUpdaterFatMemory(0x14, updaterInfo.getCurrentFirmware().getCPak().getStartBlock(), this);

				return;
			}

			if(updaterInfo.getCurrentSubStep() == EXTRA_FILE_EXTRACT_DATA) {
				SQLiteDatabase db = updaterInfo.getDbRef();

				// The display counter restarts at 1 on each pass, including the real one after the
				// simulation.
				currentFileIndex = 1;

				Cursor c = db.query("fileList", null, null, null, null, null, null);

				int cCount = c.getCount();
				updaterInfo.setCurrentFileIndex(0);
				updaterInfo.setCurrentFileCount(cCount);

				if(cCount > 0) {
					int currentMemBlock;
					int currentFATBlockSize = 16;

					// For memory type 1, the FAT size rounds a 4-byte count plus 4 bytes per file
					// up to whole 2048-byte units, 4 blocks per unit. Example: 10 rows need 44
					// bytes, so ((44-1)/2048+1)*4 = 4 blocks; 600 rows need 2404 bytes, giving 8.
					// Files start right after the FAT.
					if(updaterInfo.getExtraMemType() == 1) {
						currentFATBlockSize = (((4 * cCount + 4) - 1)/(512*4) + 1)*4;
						currentMemBlock = updaterInfo.getExtraMemPos() + currentFATBlockSize;
					}
					else {
						// Other types put new files at the FAT end read from the device, or 16
						// blocks past the extra memory start when no FAT was found.
						currentMemBlock = updaterInfo.getExtraMemFatEnd() == 0 ? updaterInfo.getExtraMemPos() + 16 : updaterInfo.getExtraMemFatEnd();
					}

					// The FAT buffer starts with the row count as a 4-byte little-endian int, so
					// per-file addresses are appended from offset 4.
					byte[] currentFat = new byte[currentFATBlockSize*2048];

					currentFat[0] = (byte)(0xFF & (cCount));
					currentFat[1] = (byte)(0xFF & (cCount>>8));
					currentFat[2] = (byte)(0xFF & (cCount>>16));
					currentFat[3] = (byte)(0xFF & (cCount>>24));

					updaterInfo.setCurrentFAT(currentFat);
					updaterInfo.setCurrentFATOffset(4);
					updaterInfo.setCurrentMemBlock(currentMemBlock);

					// The open cursor is kept in UpdaterInfo because rows are consumed one per
					// call across asynchronous downloads. It is closed when exhausted or on a CRC
					// failure.
					updaterInfo.setDbStmt(c);
					updaterInfo.setCurrentSubStep(EXTRA_FILE_DOWNLOAD_FILE);
				} else {
					// With no rows the substep stays EXTRACT_DATA, so no later branch matches and
					// nothing further runs.
					c.close();
				}
			}

			// Runs in the same call as EXTRACT_DATA, and again each time a file is skipped or
			// finished.
			if(updaterInfo.getCurrentSubStep() == EXTRA_FILE_DOWNLOAD_FILE) {
				Cursor stmt = updaterInfo.getDbStmt();

				if(stmt.moveToNext()) {
					// The cursor row and the extra-files entry are matched only by position, so
					// both rely on the same fileList query order.
					UpdaterExtraMemBlock block = updaterInfo.getExtraFiles().get(updaterInfo.getCurrentFileIndex());

					// Unchosen rows are skipped; the display counter advances only when the row's
					// active flag is set.
					if(!block.isUserChosen()) {
						updaterInfo.setCurrentFileIndex(updaterInfo.getCurrentFileIndex() + 1);
						if (block.getActive() != 0) {
							currentFileIndex++;
						}

						programFirmware();

						return;
					}

					// Memory types other than 1 keep per-slot FAT entries; the table is padded
					// with empty entries so the row index always has a slot.
					if (updaterInfo.getExtraMemType() != 1) {
						while(updaterInfo.getExtraMemFatTable().size() <= updaterInfo.getCurrentFileIndex()) {
							HashMap<String, String> currentFatEntry = new HashMap<>();
							currentFatEntry.put("position", "0");
							currentFatEntry.put("active", "0");
							currentFatEntry.put("activeInTool", "0");
							currentFatEntry.put("hash", "0");

							updaterInfo.getExtraMemFatTable().add(currentFatEntry);
						}

						HashMap<String, String> currentFatEntry = updaterInfo.getExtraMemFatTable().get(updaterInfo.getCurrentFileIndex());
						int active = intInColumn(stmt, "active");

						boolean phoneActive = active != 0;
						// This is true when the tool's slot is empty. A file is written only if
						// the phone row is active and the tool does not already hold it.
						boolean toolActive = currentFatEntry.get("activeInTool").equalsIgnoreCase("0");

						boolean shouldWriteToTool = phoneActive && toolActive;

						// A row that is inactive on the phone clears its slot, so the FAT written
						// later stores address 0 for it.
						if (!phoneActive) {
							currentFatEntry.put("active", String.valueOf(0));
						}

						if (!phoneActive || !shouldWriteToTool) {
							updaterInfo.setCurrentFileIndex(updaterInfo.getCurrentFileIndex() + 1);

							programFirmware();

							return;
						}

						// The slot now points at the block where this file will be written.
						currentFatEntry.put("active", String.valueOf(active));
						currentFatEntry.put("position", String.valueOf(updaterInfo.getCurrentMemBlock()));

						// The hash starts at 0xFF and XORs in the first 17 VIN chars; a row
						// without a VIN keeps 0xFF. Example: VIN "AB" gives 0xFF ^ 0x41 ^ 0x42 =
						// 0xFC.
						int hash = 0xFF;

						String vin = stringInColumn(stmt, "vin");
						if(vin != null) {
							for(int i = 0; (i < 17) && (i < vin.length()); i++) {
								hash = hash ^ vin.charAt(i);
							}

							// For the two app names checked here, the hash is forced to 0 when the
							// row has a stock code other than the text "NULL", or when VIN chars
							// 11 and 12 are "ID".
							if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher") || GlobalFunctions.customSettings.APP().equalsIgnoreCase("CoPiTrail")) {
								String stockCode = stringInColumn(stmt, "stockcode");
								if ((stockCode != null && !stockCode.equals("NULL")) || (vin.length() >= 17 && (vin.charAt(11) == 'I') && (vin.charAt(12) == 'D'))) {
									hash = 0;
								}
							}
						}

						currentFatEntry.put("hash", String.valueOf(hash));
					}

					int colIdx = stmt.getColumnIndex("filename");

					if (colIdx != -1) {
						// The simulation only adds the stored file size to the byte total and
						// moves to the next row.
						if(updaterInfo.isSimulateProgMode()) { // Do simulated download and programming
							int filesize = intInColumn(stmt, "filesize");
							updaterInfo.setBytesToProgram(updaterInfo.getBytesToProgram() + filesize);

							updaterInfo.setCurrentFileIndex(updaterInfo.getCurrentFileIndex() + 1);
							updaterInfo.setCurrentSubStep(EXTRA_FILE_DOWNLOAD_FILE);

							programFirmware();

							return;
						} else {
							//DOWNLOAD THE FILE AND PROGRAM IT

							// setup listener and download file via web
							GapProtocolModel.singleton.getResponseListener().setTextLine(1, getBaseActivity().getString(R.string.updater_download_extra_file));
							GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS_START);

							String fileName = stmt.getString(colIdx);
							// The reply returns through notifyWeb, which checks and stores the
							// data and re-enters at PROGRAM_FILE.
							String urlParams = String.format("download|userFiles/%s", fileName);

							WebDataModel.getSharedInstance().requestCommand("requestUpdater", WebEvent.WEB_GOT_REGISTRATION, new HashMap(Collections.singletonMap("data", urlParams)), this);

							return;
						}
					}
				} else {
					// With all rows done, the FAT is written next, in this same call.
					stmt.close();

					updaterInfo.setCurrentSubStep(EXTRA_FILE_PROGRAM_FAT);
				}
			}

			if(updaterInfo.getCurrentSubStep() == EXTRA_FILE_PROGRAM_FILE) {
				// A null task means a new file. The task is set up once, its start block is
				// recorded in the FAT buffer, and the next free block is moved past it.
				if(updaterInfo.getCurrentProgrammingTask() == null) {
					// the block holding the downloaded data
					UpdaterFileBlock fileToProgram = updaterInfo.getCurrentFileBlock();

					// The task starts at the current free block; the final argument is 4 for
					// memory type 1 and 0x10 otherwise.
					updaterInfo.setCurrentProgrammingTask(new UpdaterProgrammingTask(fileToProgram, 0x800, false, updaterInfo.getCurrentMemBlock(), false, true, 1, updaterInfo.getExtraMemType() == 1 ? 4 : 0x10));

					GapProtocolModel.singleton.getResponseListener().setTextLine(1, String.format(Locale.CANADA, "%s %d/%d", getBaseActivity().getString(R.string.updater_programming_extra_file), currentFileIndex, adapter.elements.size()));
					GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS_START);

					//save the File blockID to our FAT
					byte[] currentFAT = updaterInfo.getCurrentFAT();

					currentFAT[updaterInfo.getCurrentFATOffset() + 0] = (byte)(0xFF & (updaterInfo.getCurrentMemBlock()));
					currentFAT[updaterInfo.getCurrentFATOffset() + 1] = (byte)(0xFF & (updaterInfo.getCurrentMemBlock()>>8));
					currentFAT[updaterInfo.getCurrentFATOffset() + 2] = (byte)(0xFF & (updaterInfo.getCurrentMemBlock()>>16));
					currentFAT[updaterInfo.getCurrentFATOffset() + 3] = (byte)(0xFF & (updaterInfo.getCurrentMemBlock()>>24));

					updaterInfo.setCurrentFATOffset(updaterInfo.getCurrentFATOffset() + 4);

					// The space reserved rounds the file size up to 2048-byte units, 4 blocks
					// each. Example: a 5000-byte file gives (4999/2048+1)*4 = 12 blocks.
					int blocksToSkip = ((4*((updaterInfo.getCurrentFileBlock().getFileData().length - 1)/(512*4) + 1)));

					updaterInfo.setCurrentMemBlock(updaterInfo.getCurrentMemBlock() + blocksToSkip);
				}

				// programFile returns true on every path. A non-null task afterwards means a chunk
				// is out, and the device reply will call back here.
				boolean doneProg = programFile();

				if(doneProg == true) {
					if (updaterInfo.getCurrentProgrammingTask() != null) {
						return;
					}

					// The task was cleared, so the file is complete, and the next row is read in
					// this call.
					updaterInfo.setCurrentSubStep(EXTRA_FILE_DOWNLOAD_FILE);

					currentFileIndex++;

					this.programFirmware();
				}

				return;
			}

			// Builds the FAT image once, then writes it through the same chunked path as files,
			// starting at the CPak start block.
			if(updaterInfo.getCurrentSubStep() == EXTRA_FILE_PROGRAM_FAT) {
				if(updaterInfo.getCurrentProgrammingTask() == null) {
					updaterInfo.setCurrentFileBlock(new UpdaterFileBlock());

					// make a block
					UpdaterFileBlock fileToProgram = updaterInfo.getCurrentFileBlock();
					byte[] fileData;

					// The 8192-byte image holds the 8-char FAT type, then the entry count, next
					// free block and user id as little-endian ints at 8, 12 and 16, then 4 bytes
					// per entry from offset 20. This matches the header notifyListener parses,
					// where offset 12 is read as the FAT end.
					if (updaterInfo.getExtraMemType() != 1) {
						//program the FAT!
						fileData = new byte[8192];

						for (int i = 0; i < 8; i++) {
							fileData[i] = (byte) updaterInfo.getExtraMemFatType().charAt(i);
						}

						int entries = updaterInfo.getExtraMemFatTable().size();
						fileData[8] = (byte)(0xFF & (entries));
						fileData[9] = (byte)(0xFF & (entries>>8));
						fileData[10] = (byte)(0xFF & (entries>>16));
						fileData[11] = (byte)(0xFF & (entries>>24));

						//now the FAT shtuff
						int currMemBlock = updaterInfo.getCurrentMemBlock();
						fileData[12] = (byte)(0xFF & (currMemBlock));
						fileData[13] = (byte)(0xFF & (currMemBlock>>8));
						fileData[14] = (byte)(0xFF & (currMemBlock>>16));
						fileData[15] = (byte)(0xFF & (currMemBlock>>24));

						int userID = WebDataModel.getSharedInstance().getUser().getUid();
						fileData[16] = (byte)(0xFF & (userID));
						fileData[17] = (byte)(0xFF & (userID>>8));
						fileData[18] = (byte)(0xFF & (userID>>16));
						fileData[19] = (byte)(0xFF & (userID>>24));

						for (int i = 0; i < updaterInfo.getExtraMemFatTable().size(); i++) {
							int memAddr = Integer.parseInt((String) ((HashMap) updaterInfo.getExtraMemFatTable().get(i)).get("position"));
							int active = Integer.parseInt((String) ((HashMap) updaterInfo.getExtraMemFatTable().get(i)).get("active"));
							int hash = Integer.parseInt((String) ((HashMap) updaterInfo.getExtraMemFatTable().get(i)).get("hash"));

							// Inactive entries are stored with address 0, which the reader treats
							// as an empty slot.
							if (active == 0) {
								memAddr = 0;
							}

							int currentOffset = 4 * i + 20;

							fileData[currentOffset] = (byte)(0xFF & (memAddr));
							fileData[currentOffset + 1] = (byte)(0xFF & (memAddr>>8));
							// byte 3 holds the hash
							fileData[currentOffset + 2] = (byte)(0xFF & (memAddr>>16));
							fileData[currentOffset + 3] = (byte)(0xFF & (hash));
						}

						// Bytes past the last entry are filled with 0xFF.
						for(int i = updaterInfo.getExtraMemFatTable().size() * 4 + 20; i < 8192; i++) {
							fileData[i] = -1;
						}

						updaterInfo.getCurrentFileBlock().setFileData(fileData);
					} else {
						// Memory type 1 writes the buffer filled during file programming: the
						// count, then one start block per written file.
						fileData = updaterInfo.getCurrentFAT();

						updaterInfo.getCurrentFileBlock().setFileData(fileData);
					}

					updaterInfo.setCurrentProgrammingTask(new UpdaterProgrammingTask(fileToProgram, 0x800, false, updaterInfo.getCurrentFirmware().getCPak().getStartBlock(), false, true, 0, updaterInfo.getExtraMemType() == 1 ? 4 : 0x10));
				}

				boolean doneProg = programFile();

				// As with files, a pending task returns to wait for the device; once done, the run
				// moves to validation in this call. In simulate mode programFile finishes at once,
				// so validation follows directly.
				if(doneProg == true)
					if(updaterInfo.getCurrentProgrammingTask() != null)
						return;

				updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_VALIDATE);

				this.programFirmware();
			}
		}

		// After a simulation, shows a Yes/No dialog whose estimate is the byte total divided by
		// 100000, plus one; the answer comes back through notifyListener. Example: 250000 bytes
		// shows 3.
		if(updaterInfo.getCurrentStep() == UpdaterSteps.PROGRAM_VALIDATE) {
			if(updaterInfo.isSimulateProgMode()) {
				GapProtocolModel.singleton.getResponseListener().setButtonMode(DialogButtons.YES_NO);

				String progMessage = getBaseActivity().getString(R.string.updater_programming_time).replace("%s", String.valueOf(updaterInfo.getBytesToProgram()/(100*1000) + 1));

				GapProtocolModel.singleton.getResponseListener().setTextLine(4, progMessage);

				return;
			} else {
				GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_WARNING_DONE);
			}
		}
	}

	/*
	**
	** Sends the next chunk of the current task; the task is cleared once the whole file is written
	**
	 */
	private boolean programFile() {
		// In simulate mode, the whole file's length is counted and the task is cleared in one
		// call.
		if(updaterInfo.isSimulateProgMode()) {
			UpdaterFileBlock fileToProgram = updaterInfo.getCurrentProgrammingTask().getFileToProgram();
			updaterInfo.setBytesToProgram(updaterInfo.getBytesToProgram() + fileToProgram.getFileData().length);

			updaterInfo.setCurrentProgrammingTask(null);

			return true;
		}

		boolean firstPacket = false;
		UpdaterProgrammingTask programmingTask = updaterInfo.getCurrentProgrammingTask();

		int chunkSize;
		int currentAddr;
		int currentBlockIdToWrite;
		int writeFunctionToUse;

		// The first call fixes the write function and start address: block start times 0x10000
		// with function 0x04, or times 0x200 with function 0x10 under the second hack flag. A
		// nonzero special type overrides the function. Chunks carry 6 extra bytes when encrypted,
		// or 2 when checksummed.
		if(!programmingTask.isStartedProgramming()) {
			currentAddr = programmingTask.getBlockStart() * 0x10000;
			writeFunctionToUse = 0x04;

			if(programmingTask.isHack2()) {
				currentAddr = programmingTask.getBlockStart() * 0x200;
				writeFunctionToUse = 0x10;
			}

			if(programmingTask.getSpecialType() != 0x00) {
				writeFunctionToUse = programmingTask.getSpecialType();
			}

			chunkSize = programmingTask.getBlockSize();

			if(programmingTask.isEncrypted()) {
				chunkSize += 6;
			} else if(programmingTask.getChecksum() == 1) {
				chunkSize += 2;
			}

			currentBlockIdToWrite = currentAddr;

			programmingTask.setChunkSize(chunkSize);
			programmingTask.setWriteFunction(writeFunctionToUse);
			programmingTask.setCurrentAddress(currentAddr);
			programmingTask.setCurrentFileOffset(0);
			programmingTask.setStartedProgramming(true);
			firstPacket = true;
		} else {
			// Later calls step the file offset by the full chunk, extra bytes included, but step
			// the address by the block size only. Example: a 2048-byte block with checksum gives
			// offsets 0, 2050, 4100 while the address grows by 2048.
			programmingTask.setCurrentFileOffset(programmingTask.getCurrentFileOffset() + programmingTask.getChunkSize());
			programmingTask.setCurrentAddress(programmingTask.getCurrentAddress() + programmingTask.getBlockSize());

			currentAddr = programmingTask.getCurrentAddress();

			currentBlockIdToWrite = currentAddr;
		}

		chunkSize = programmingTask.getChunkSize();
		int offset = programmingTask.getCurrentFileOffset();
		UpdaterFileBlock fileToProgram = programmingTask.getFileToProgram();

		// Past the end of the data, the task is cleared, which tells callers the file is finished.
		if(offset >= fileToProgram.getFileData().length) {
			updaterInfo.setCurrentProgrammingTask(null);

			return true;
		}

		// The last chunk is trimmed to the bytes left. Example: a 5000-byte file with 2050-byte
		// chunks sends 2050, 2050, then 900.
		chunkSize = fileToProgram.getFileData().length - offset < chunkSize ? fileToProgram.getFileData().length - offset : chunkSize;

		//THIS PUTS THE DATA TO THE GAP FOR DOWNLOAD AND/OR PROGRAMMING!
		byte[] blockData = Arrays.copyOfRange(fileToProgram.getFileData(), offset, offset + chunkSize);

		if(firstPacket) {
			// With the first hack flag set, the first packet's data is replaced by 260 zero bytes
			// led by 0x31.
			if(programmingTask.isHack()) {
				blockData = new byte[260];
				blockData[0] = 0x31;
			}
		}

		int dataLength = blockData.length;

		int serverChecksum = -1;

		// The last two bytes of a checksummed chunk are a little-endian checksum, passed
		// separately and cut from the data; 900 bytes leave 898.
		if(programmingTask.getChecksum() == 1) {
			serverChecksum = (blockData[dataLength - 1] & 0xFF)<<8;
			serverChecksum += (blockData[dataLength - 2] & 0xFF);

			blockData = Arrays.copyOf(blockData, dataLength - 2);
			dataLength -= 2;
		}

		// Short data is zero-padded to the block size, so every write is full length.
		if(dataLength < programmingTask.getBlockSize()) {
			blockData = Arrays.copyOf(blockData, programmingTask.getBlockSize());
			for(int i = dataLength + 1; i <= programmingTask.getBlockSize(); i++) {
				blockData[i-1] = (byte)(0x00);
			}
		}

		writeFunctionToUse = programmingTask.getWriteFunction();

		// Function 0x10 addresses in 0x200 units, so the byte address is converted back. Example:
		// start block 3 without the second hack flag gives 3*0x10000 = 196608, sent as 384.
		if (writeFunctionToUse == 0x10) {
			currentBlockIdToWrite /= 0x200;
		}

		// The device reply arrives in notifyListener, which calls programFirmware and so reaches
		// this method again for the next chunk.
		GapProtocolModel.requestUpdaterForProgramBlock(blockData, writeFunctionToUse, currentBlockIdToWrite, programmingTask.isEncrypted(), serverChecksum, this);

		return true;
	}

	/**
	 * Reads every fileList row into a new extra-files list in UpdaterInfo, resets the file index
	 * and count, and preselects rows whose active flag is nonzero. It returns only the preselected
	 * blocks, for the adapter.
	 */
	private ArrayList<UpdaterExtraMemBlock> setupExtraFiles() {
		SQLiteDatabase db = updaterInfo.getDbRef();
		Cursor c = db.query("fileList", null,  null, null, null, null, null);

		int cCount = c.getCount();

		updaterInfo.setExtraFiles(new ArrayList<>());
		updaterInfo.setCurrentFileIndex(0);
		updaterInfo.setCurrentFileCount(cCount);

		ArrayList<UpdaterExtraMemBlock> checkedFiles = new ArrayList<>();

		if(cCount > 0) {
			while (c.moveToNext()) {
				UpdaterExtraMemBlock block = new UpdaterExtraMemBlock();
				// Missing columns read as 0 or null through the helpers instead of failing.
				block.setRowId(intInColumn(c, "id"));
				block.setDevSerial(intInColumn(c, "devSerial"));
				block.setFilename(stringInColumn(c, "filename"));
				block.setFriendlyName(stringInColumn(c, "name"));
				block.setVin(stringInColumn(c, "vin"));
				block.setEcuSerial(stringInColumn(c, "ecuSerial"));
				block.setModifyTime(intInColumn(c, "modifytime"));
				block.setCreateTime(intInColumn(c, "createtime"));
				block.setSlot(intInColumn(c, "slot"));
				block.setActive(intInColumn(c, "active"));
				block.setFeatureFlags(intInColumn(c, "featureFlags"));
				block.setStockCode(stringInColumn(c, "stockCode"));
				block.setComment(stringInColumn(c, "comment"));
				block.setPakVersion(stringInColumn(c, "pakVersion"));
				block.setCpVersion(stringInColumn(c, "cpVersion"));
				block.setFilesize(intInColumn(c, "filesize"));

				updaterInfo.getExtraFiles().add(block);

				block.setUserChosen(block.getActive() != 0);

				if(block.isUserChosen()) {
					checkedFiles.add(block);
				}
			}
		}

		c.close();

		return checkedFiles;
	}

	/**
	 * Shows the "active" label for files the tool already holds, otherwise the size in decimal
	 * megabytes: 2500000 bytes shows "2.50 MB".
	 */
	private String sizeStringInRow(UpdaterExtraMemBlock block) {
		if(block.getActiveInTool()) {
			return getBaseActivity().getString(R.string.updater_active);
		} else {
			return String.format(Locale.CANADA, "%.2f MB", ((float)block.getFilesize()) / (1000 * 1000));
		}
	}

	/**
	 * Returns 0 when the column is absent, so callers cannot tell a missing column from a stored
	 * 0.
	 */
	private int intInColumn(Cursor stmt, String column) {
		int colIdx = stmt.getColumnIndex(column);
		if(colIdx != -1) {
			return stmt.getInt(colIdx);
		} else {
			return 0;
		}
	}

	/**
	 * Returns null when the column is absent, so callers must check for null before using the
	 * value.
	 */
	private String stringInColumn(Cursor stmt, String column) {
		int colIdx = stmt.getColumnIndex(column);
		if(colIdx != -1) {
			return stmt.getString(colIdx);
		} else {
			return null;
		}
	}

	/**
	 * Shows the toolbar with the flash button only if some extra file is chosen; it stays hidden
	 * when the list is null or none are chosen.
	 */
	private void updateTabVisibility() {
		tab.setVisibility(View.GONE);

		if(updaterInfo.getExtraFiles() != null) {
			Iterator<UpdaterExtraMemBlock> iter = updaterInfo.getExtraFiles().iterator();

			while (iter.hasNext()) {
				UpdaterExtraMemBlock block = iter.next();

				if (block.isUserChosen()) {
					tab.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

}
