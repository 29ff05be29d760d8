/**
 * Central resource streaming and lifecycle manager.
 * Opens resource files on demand, loads resources from sequential or indexed
 * streams, and caches loaded objects. Supports both a time-sliced and a
 * blocking loading path.
 */
public final class ResourceManager {

    /**
     * Created lazily on the first getInstance call and shared afterwards.
     */
    private static ResourceManager instance;

    /**
     * Indexed by the first byte of each resource record; the chosen loader reads the rest of the
     * record and returns the resource object.
     */
    public Scene[] loaders;
    private StringBuffer fileName;
    /**
     * True from streamResources until processQueue finds all requests done; while true, markLoaded
     * counts new requests into pendingCount.
     */
    public boolean loading;
    /**
     * Request flags per resource index; a flagged resource with no cached object is read on the
     * next streaming pass.
     */
    private boolean[] loaded;
    private Scene[] resources;
    /**
     * Milliseconds one processQueue call may spend before it stops and saves its position.
     */
    public int timeBudget;
    /**
     * Chooses the time-sliced path through processQueue instead of loading everything inside
     * streamResources.
     */
    public boolean sequential;
    /**
     * Resources loaded so far in sequential mode, compared against loadCount plus pendingCount to
     * detect completion.
     */
    public int progress;
    private DataReader stream = null;

    private int fileIndex = 0;
    /**
     * Global byte offset at which the currently open file begins, so offsets[i] - fileBase is the
     * position inside that file.
     */
    private int fileBase = 0;
    /**
     * True when the index path starts with "/s_"; it selects the "/s_" file names for the stage
     * index and for data files.
     */
    public boolean compactMode;
    /**
     * Sum of all base and stage file sizes, used as the end offset of the last resource.
     */
    private int totalBytes;
    private int totalCount;
    private int baseCount;
    private int resourceCount;
    /**
     * Byte size of each data file, base files first and stage files after them.
     */
    private int[] sizes;
    /**
     * Global byte offset of each resource, as if all data files were laid end to end.
     */
    private int[] offsets;
    public int loadCount;
    public int pendingCount;
    public long[] crcTable;


    public static final ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public ResourceManager() {
        this.timeBudget = 100;
        this.loadCount = 0;
        this.pendingCount = 0;
    }

    /** Loads the default resource index (/d). */
    public final void loadDefaultIndex() {
        loadIndex("/d");
    }

    /** Loads the specified resource index, merging in the stage-specific index. */
    public final void loadIndex(String path) {
        compactMode = false;
        // Paths shorter than "/s_" stay in regular mode.
        if (path.length() >= "/s_".length()) {
            compactMode = path.substring(0, "/s_".length()).equals("/s_");
        }
        StringBuffer sharedPrefix;
        (sharedPrefix = new StringBuffer("/s_")).append("d__");
        sharedPrefix.append(GameScreen.getInstance().stageId);
        StringBuffer regularPrefix;
        (regularPrefix = new StringBuffer("/d")).append("__");
        regularPrefix.append(GameScreen.getInstance().stageId);
        StringBuffer activePrefix = this.compactMode ? sharedPrefix : regularPrefix;
        activePrefix.append(".bin");
        DataReader reader = Platform.openResourceStream(activePrefix.toString());
        reader.readInt();
        // Stage index lists its file sizes first, then resource offsets relative to the start of
        // the stage files.
        int numStageFiles = reader.readInt();
        int[] compressedSizes = new int[numStageFiles];
        int totalCompressedSize = 0;
        int i;
        for (i = 0; i < numStageFiles; i++) {
            compressedSizes[i] = reader.readInt();
            totalCompressedSize += compressedSizes[i];
        }
        int numSharedFiles = reader.readInt();
        int[] sharedOffsets = new int[numSharedFiles];
        for (i = 0; i < numSharedFiles; i++) {
            sharedOffsets[i] = reader.readInt();
        }
        if (reader != null) {
            reader.close();
        }
        String extension = ".bin";
        activePrefix.setLength(0);
        activePrefix.append(path);
        activePrefix.append(extension);
        DataReader baseReader = Platform.openResourceStream(activePrefix.toString());
        baseReader.readInt();
        this.baseCount = baseReader.readInt();
        // Stage files are numbered after the base files, so any file number at or above baseCount
        // belongs to the stage.
        this.totalCount = this.baseCount + numStageFiles;
        if (this.sizes != null) {
            this.sizes = null;
        }
        this.sizes = new int[this.totalCount];
        int totalSharedSize = 0;
        for (i = 0; i < this.baseCount; i++) {
            this.sizes[i] = baseReader.readInt();
            totalSharedSize += this.sizes[i];
        }
        this.totalBytes = totalSharedSize + totalCompressedSize;
        Platform.copyArray(compressedSizes, 0, this.sizes, this.baseCount, numStageFiles);
        int numBaseResources = baseReader.readInt();
        this.resourceCount = numBaseResources + numSharedFiles;
        if (this.offsets != null) {
            this.offsets = null;
        }
        this.offsets = new int[this.resourceCount];
        if (this.loaded != null) {
            this.loaded = null;
        }
        // Flags and cache are reallocated, so previously cached objects are dropped from the
        // manager without release being called on them.
        this.loaded = new boolean[this.resourceCount];
        if (this.resources != null) {
            this.resources = null;
        }
        this.resources = new Scene[this.resourceCount];
        for (i = 0; i < numBaseResources; i++) {
            this.offsets[i] = baseReader.readInt();
        }
        // Shifts stage offsets past all base files: base sizes 100 and 50 give 150, so a stage
        // offset of 20 becomes 170 and maps to the first stage file.
        for (i = 0; i < sharedOffsets.length; i++) {
            sharedOffsets[i] += totalSharedSize;
        }
        Platform.copyArray(sharedOffsets, 0, this.offsets, numBaseResources, numSharedFiles);
        if (baseReader != null) {
            baseReader.close();
        }
    }

    /** Flags a resource for loading. Increments load or pending count. */
    public final void markLoaded(int index) {
        // Repeated requests are ignored so loadCount and pendingCount count each resource once.
        if (this.loaded[index]) {
            return;
        }
        this.loaded[index] = true;
        if (this.loading) {
            this.pendingCount++;
        } else {
            this.loadCount++;
        }
    }

    /** Unloads a resource at the given index, releasing memory. */
    public final void unloadResource(int index) {
        this.loaded[index] = false;
        if (this.resources[index]!= null) {
            this.resources[index].release();
        }
        this.resources[index] = null;
    }

    /** Releases all resources that are no longer flagged. */
    public final void unloadUnused() {
        // Keeps only flagged resources; any cached object whose flag is cleared is released.
        int sum = this.loaded.length;
        for (int i = 0; i < sum; i++) {
            if (this.resources[i] == null || this.loaded[i]) {
                continue;
            }
            this.resources[i].release();
            this.resources[i] = null;
        }
    }

    /** Loads the standard resource index (/r) and streams its resources. */
    public final void loadResourceIndex() {
        streamResources("/r");
    }

    /** Loads all queued resources from the stream, or prepares time-sliced loading in sequential mode. */
    public final void streamResources(String prefix) {
        // Set before the loaders check, so an early return leaves loading true.
        this.loading = true;
        if (this.loaders == null || this.loaders.length == 0) {
            return;
        }
        // Unflagged cached objects are dropped here without release before the read pass.
        for (int i = 0; i < this.loaded.length; i++) {
            if (this.loaded[i] || this.resources[i] == null) {
                continue;
            }
            this.resources[i] = null;
        }
        Platform.runGc();
        this.fileName = null;
        this.fileName = new StringBuffer(prefix);
        this.fileName.append(0);
        this.fileName.append(".bin");
        this.stream = Platform.openResourceStream(this.fileName.toString());
        this.fileIndex = 0;
        this.fileBase = 0;
        // Sequential mode only resets the cursor; processQueue does the reading in time slices.
        if (this.sequential) {
            this.progress = 0;
            this.nextIndex = 0;
        } else {
            // Walks resources in index order so the stream position stays aligned with offsets;
            // unflagged or already cached records are skipped by their length.
            for (int i = 0; i < this.loaded.length; i++) {
                if (this.loaded[i] && this.resources[i] == null) {
                    // A resource starting past the current file's end forces a jump: with sizes
                    // 100 and 50, offset 120 opens file 1 with base 100 and skips 20 bytes.
                    if (this.offsets[i] >= this.fileBase + this.sizes[this.fileIndex]) {
                        if (this.stream != null) {
                            this.stream.close();
                            this.stream = null;
                        }
                        this.fileIndex = findFileIndex(this.offsets[i]);
                        this.fileBase = getFileBase(this.fileIndex);
                        buildFileName(this.compactMode);
                        this.stream = Platform.openResourceStream(this.fileName.toString());
                        int skip = this.offsets[i] - this.fileBase;
                        this.stream.skipBytes(skip);
                    }
                    int resLen = getResourceLength(i);
                    // The record's first byte picks the loader, so the loader gets resLen - 1
                    // bytes.
                    int loaderIndex = this.stream.readByte();
                    this.resources[i] = this.loaders[loaderIndex].load(this.stream, resLen - 1, this.resources[i]);
                } else {
                    int resLen = getResourceLength(i);
                    this.stream.skipBytes(resLen);
                }
            }
        }
        if (!this.sequential && this.stream != null) {
            this.stream.close();
            this.stream = null;
            Platform.runGc();
        }
    }

    private int nextIndex;

    /** Processes one time-sliced chunk of queued resources. */
    public final void processQueue() {
        try {
            // Completion resets both counters and closes the stream, ending the loading state.
            if (this.progress >= this.loadCount + this.pendingCount) {
                this.loading = false;
                this.loadCount = 0;
                this.pendingCount = 0;
                if (this.stream != null) {
                    this.stream.close();
                    this.stream = null;
                }
                return;
            }
            long startTime = Platform.currentTimeMillis();
            // Resumes at nextIndex, which matches the stream position left by the previous slice.
            for (int i = this.nextIndex; i < this.loaded.length; i++) {
                if (this.loaded[i] && this.resources[i] == null) {
                    if (this.offsets[i] >= this.fileBase + this.sizes[this.fileIndex]) {
                        if (this.stream != null) {
                            this.stream.close();
                            this.stream = null;
                        }
                        this.fileIndex = findFileIndex(this.offsets[i]);
                        this.fileBase = getFileBase(this.fileIndex);
                        buildFileName(this.compactMode);
                        this.stream = Platform.openResourceStream(this.fileName.toString());
                        int skip = this.offsets[i] - this.fileBase;
                        this.stream.skipBytes(skip);
                    }
                    int resLen = getResourceLength(i);
                    int loaderIndex = this.stream.readByte();
                    this.resources[i] = this.loaders[loaderIndex].load(this.stream, resLen - 1, this.resources[i]);
                    this.progress++;
                    // Stops after at least timeBudget milliseconds or at the last index, saving
                    // nextIndex so the next call continues from the same record.
                    boolean timeExceeded = Platform.currentTimeMillis() - startTime >= this.timeBudget;
                    boolean isLastResource = i == this.loaded.length - 1;
                    if (timeExceeded || isLastResource) {
                        this.nextIndex = i + 1;
                        if (i == this.loaded.length - 1) {
                            // Reaching the last index forces progress to the total so the next
                            // call takes the completion branch.
                            this.progress = this.loadCount + this.pendingCount;
                        }
                        break;
                    }
                } else {
                    int skip = getResourceLength(i);
                    this.stream.skipBytes(skip);
                    // Skipped records never end a slice unless they are the last index, which also
                    // marks the pass complete.
                    if (i != this.loaded.length - 1) {
                        continue;
                    }
                    this.nextIndex = i + 1;
                    this.progress = this.loadCount + this.pendingCount;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Returns the loaded resource at the given index. */
    public final Scene getResource(int index) {
        return this.resources[index];
    }

    /** Returns the number of frames of an animation of a sprite resource. */
    public final int getFrameCount(int resIndex, int animIndex) {
        // Returns 0 if the resource is missing, not a SpriteSet, or the lookup throws.
        int result = 0;
        try {
            result = ((SpriteSet) getResource(resIndex)).frameCountAt(animIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Returns the number of animations of a sprite resource. */
    public final int getAnimationCount(int resIndex) {
        int result = 0;
        try {
            result = ((SpriteSet) getResource(resIndex)).animationCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Returns the extra id tables of a frame of a sprite resource. */
    public final short[][] getResourceTable(int resIndex, int animIndex, int frameIndex) {
        // Returns null when the lookup fails at any level.
        short[][] table = null;
        try {
            table = ((SpriteSet) getResource(resIndex)).frames[animIndex].frames[frameIndex].extraIds;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /** Returns a bound of a frame of a sprite resource: field 0 x, 1 y, 2 width, 3 height. */
    public final int getResourceValue(int resIndex, int animIndex, int frameIndex, int field) {
        int value = 0;
        SpriteSet sprite = (SpriteSet) getResource(resIndex);
        try {
            value = sprite.frameValueAt(animIndex, frameIndex, field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public final void drawResource(Painter painter, int resIndex, int animIndex, int frameIndex, int x, int y) {
        ((SpriteSet) getResource(resIndex)).drawFrame(painter, animIndex, frameIndex, x, y);
    }

    public final void drawResourceEx(Painter painter, int resIndex, int animIndex, int frameIndex, int x, int y, int transform) {
        ((SpriteSet) getResource(resIndex)).drawFrameTransformed(painter, animIndex, frameIndex, x, y, transform);
    }

    /**
     * Length is the gap to the next offset, or to totalBytes for the last one: offsets 0, 40, 90
     * with totalBytes 150 give 40, 50 and 60; each length includes the loader byte.
     */
    private int getResourceLength(int index) {
        int length = 0;
        if (index < this.resourceCount - 1) {
            length = this.offsets[index + 1] - this.offsets[index];
        } else {
            length = this.totalBytes - this.offsets[index];
        }
        return length;
    }

    /**
     * Finds the first file whose running size total exceeds the offset: sizes 100, 50, 80 and
     * offset 150 give file 2; an offset past all files returns 0.
     */
    private int findFileIndex(int offset) {
        int fileOffset = 0;
        int fileNum = 0;
        for (int i = 0; i < this.totalCount; i++) {
            fileOffset += this.sizes[i];
            if (offset < fileOffset) {
                fileNum = i;
                break;
            }
        }
        return fileNum;
    }

    /**
     * Sum of the sizes of all files before the given one, so file 0 starts at 0.
     */
    private int getFileBase(int file) {
        int base = 0;
        for (int i = 0; i < file; i++) {
            base += this.sizes[i];
        }
        return base;
    }

    /**
     * Base files are named "/r<n>.bin", stage files "/r<n - baseCount>__<stageId>.bin", with
     * "/s_r" in place of "/r" in compact mode; baseCount 3, file 4 and stage 7 give "/r1__7.bin".
     */
    private void buildFileName(boolean compact) {
        StringBuffer prefix;
        (prefix = new StringBuffer("/s_")).append("r");
        StringBuffer sp = new StringBuffer("/r");
        StringBuffer selected = compact ? prefix : sp;
        this.fileName.setLength(0);
        if (this.fileIndex < this.baseCount) {
            this.fileName.append(selected.toString());
            this.fileName.append(this.fileIndex);
        } else {
            this.fileName.append(selected.toString());
            int fileNum = this.fileIndex - this.baseCount;
            this.fileName.append(fileNum);
            this.fileName.append("__");
            this.fileName.append(GameScreen.getInstance().stageId);
        }
        this.fileName.append(".bin");
    }
}
