/*
 * Sends an email described by the command parameters, first fetching each attachment through a
 * request queue when the email has any. onTransfer parses the parameters into a Command.
 * uploadAttachments queues one request per non-blank file ID, and its listener adds each resulting
 * file to the command's post files. finishCommand hands the command to AppUtils.sendEmail, then
 * restoreNavigation re-enables swiping. The transfer, command, dialog and cancelled flag are
 * shared by these steps and the listener callbacks.
 */
package mc.bluewave.cmap.command;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.MultipartFileEntity;
import mc.bluewave.cmap.parsers.CommandParser;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.http.DownloadListener2;
import mc.bluewave.cmap.tools.http.DownloadQueue;
import mc.bluewave.cmap.tools.http.RequestBuilder;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;

/**
 * Class sending an Email.
 * Processes all the attachments before continuing.
 * 
 */
public class SendEmailCommand implements CommandCallback 
{

	private AppPrefs host;
	private CmdTransferObject transfer;
	private Command command;
	private LoadingDialog uploadDialog;
	/**
	 * Set on the first failure, so that later failure callbacks are ignored and the error is shown
	 * only once.
	 */
	private boolean cancelled = false;
	
	public SendEmailCommand(AppPrefs host)
	{
		this.host = host;
	}
	
	private void uploadAttachments()
	{
		
		// Without a network nothing is queued and no email is sent; only the toast is shown and
		// swiping is restored.
		if(HttpRequestManager.isNetworkAvailable(transfer.cxt()))
		{		
			
			
			uploadDialog = new LoadingDialog(transfer.cxt(),host);
			uploadDialog.show();

			command.setPost_Files(new ArrayList<MultipartFileEntity>());

			// Only entries with a non-blank file ID are counted. The count sizes the queue and is also
			// the id that marks the last upload.
			int uploadCount = 0;
			for(String countedFileID : command.getmEmail().getmFileList().values())
			{
				if(!AppUtils.isNullOrEmpty(countedFileID))
					uploadCount++;
			}
			final int fileCount = uploadCount;

			// If every file ID is blank, the email is sent at once with the empty post-file list.
			if(fileCount == 0)
			{
				uploadDialog.dismiss();
				finishCommand();
				return;
			}

			DownloadQueue queue = new DownloadQueue(fileCount);

			DownloadListener2 mListener = new DownloadListener2()
			{

				@Override
				public void onProgressUpdate(int id, long current, long max, int progress) 
				{
					uploadDialog.setProgress(progress);
				}

				@Override
				public void onDownloadComplete(int id, Uri path) 
				{
					
					File file = new File( path.getPath() );

					command.getPost_Files().add(new MultipartFileEntity(file.getName(), path));//put in array list

					if(id==fileCount)//terminate
					{

						uploadDialog.dismiss();
						finishCommand();
					}

				}

				@Override
				public void onDownloadFailed(int id, int requestCode,String error) 
				{			
					
					if(!cancelled)
					{
						
						uploadDialog.dismiss();

						// A failure carrying an authentication command only resets the HTTP app
						// context and does not send the email.
						if(error.contains("cmd:authenticate"))
						{
							
							HttpRequestManager.setAppContext(transfer.cxt());
							
						}else
						{

							AppUtils.showMessageToast(transfer.cxt(), 
								AppUtils.getLocalizedString(transfer.cxt(), host, "L_Error_Text"));
							
							// Other failures still send the email, but only when the failing
							// request is the last one, for example id 3 of 3.
							if(id==fileCount)
								finishCommand();
						}
						
						cancelled = true;
					}

				}


			};


			// Each entry maps a volume ID to a file ID; the request is built for that volume with
			// the volume's cookies and the local document file.
			for(String VolumeID : command.getmEmail().getmFileList().keySet())
			{


				String FileID = command.getmEmail().getmFileList().get(VolumeID);

				if(!AppUtils.isNullOrEmpty(FileID))
				{

					File uploadFile = AppUtils.getDocumentFile(transfer.cxt(), FileID);

					RequestBuilder mManager = 
							HttpRequestManager.buildRequest(
									transfer.cxt(), 
									host, 
									VolumeID, 
									Uri.fromFile(uploadFile), 
									HttpRequestManager.readCookies(transfer.cxt(), VolumeID), 
									mListener);


					queue.add(mManager);



				}//endif not blank
			}//end for


		}else
		{
			AppUtils.showMessageToast(transfer.cxt(), 
					AppUtils.getLocalizedString(transfer.cxt(),host,"L_No_Conn_Text"));
			
			restoreNavigation();
		}
	}//endMethod

	private void finishCommand()
	{
		// With no parsed command, as when the parameters are empty or parsing fails, no email is
		// sent but navigation is still restored.
		if(command != null)
		{

			AppUtils.sendEmail(transfer.cxt(), command,
					command!=null? command.getmEmail():null);

		}


		restoreNavigation();

	}

	private void restoreNavigation()
	{
		if(transfer != null)
		{

			// Swiping is re-enabled only for a non-navigation transfer whose context implements
			// FragmentCallbacks.
			if(!transfer.isNav())
			{
				if(transfer.cxt() instanceof FragmentCallbacks)
				{
					((FragmentCallbacks)transfer.cxt()).setSwipeEnabled(true);
				}
			}
		}
	}
	
	@Override
	public void onTransfer(CmdTransferObject transfer) 
	{

		// The context is replaced with the main entry context before the transfer is stored, so
		// later dialogs and toasts use it.
		transfer.cxt(AppUtils.getMainEntryContext(transfer.cxt()));
		this.transfer = transfer;

		boolean hasText = true;

		String parameters = transfer.cmdParameters();
		
		if(!AppUtils.isNullOrEmpty(parameters))
		{
			this.command = CommandParser.parseEmailCommand(
					transfer.cxt(),host, new Command(), parameters);

			if(this.command !=null)
			{

				if(this.command.hasEmailAttachement())
				{
					uploadAttachments();

					hasText = false;
				}
			}

		}

		if(hasText)
		{

			finishCommand();	
		}

	}

	@Override
	public void onCommand(Command command) {

	}

	@Override
	public boolean isReady() {
		return true;
	}


}
