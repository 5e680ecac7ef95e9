/*
 * Reads objects of the target type from XML fragments in a resource, feeds an optional header
 * fragment and any footer fragments to their processors, and can read ahead on a background
 * thread. doOpen opens the stream and handles the header. It then starts the read thread, unless a
 * restart must first skip items in jumpToItem. Once started, the thread calls doReadInternal over
 * and over and appends each result or error to a bounded queue, and doRead takes holders from its
 * head; without the thread, doRead calls doReadInternal directly. The queue, the awaited flag and
 * noInput are shared through queueMonitor, and doClose stops and joins the thread before closing
 * the streams. afterPropertiesSet must run before open, since it derives the element names that
 * fragment matching uses.
 */
package bxm.batch.item.file;

import bxm.common.util.concurrent.NamedExecutors;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.LinkedList;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.NonTransientResourceException;
import org.springframework.batch.item.file.ResourceAwareItemReaderItemStream;
import org.springframework.batch.item.support.AbstractItemCountingItemStreamItemReader;
import org.springframework.batch.item.util.ExecutionContextUserSupport;
import org.springframework.batch.item.xml.stax.DefaultFragmentEventReader;
import org.springframework.batch.item.xml.stax.FragmentEventReader;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class AsynchronousStaxEventItemReader<T extends IOmmObject> extends AbstractItemCountingItemStreamItemReader<T> implements
        ResourceAwareItemReaderItemStream<T>, InitializingBean {

    /**
     * Default value for annotated value not declared.
     */
    private static final String DEFAULT_ANNOTATED_NAME = "##default";

    private Logger logger = LoggerFactory.getLogger(AsynchronousStaxEventItemReader.class);

    /**
     * Opens the resource as a buffered stream in doOpen.
     */
    private BufferedInputStreamFactory bufferedReaderFactory = new DefaultBufferedReaderFactory();

    /**
     * Keys read in open, under this reader's name prefix, to find the saved item count and its
     * maximum on restart.
     */
    private static final String READ_COUNT = "read.count";

    private static final String READ_COUNT_MAX = "read.count.max";

    public static final int DEFAULT_QUEUE_SIZE = 20;

    /**
     * Number of holders the read thread may queue before it waits; a value of 1 or less never
     * starts the thread, so every read then runs synchronously in doRead.
     */
    private int queueSize = DEFAULT_QUEUE_SIZE;

    /**
     * Set once the read thread has started and reset by doClose; decides whether doRead takes from
     * the queue or reads directly.
     */
    private boolean astarted;

    /**
     * Set by whichever thread is about to wait on queueMonitor and cleared by the side that
     * notifies, so a notify is sent only when someone waits.
     */
    private volatile boolean awaited;

    /**
     * Kept so doClose can join it.
     */
    private Thread readThread;

    /**
     * True when open finds a restart count below the maximum; doOpen then leaves starting the read
     * thread to jumpToItem, so skipping fragments that were already read never competes with the
     * thread for the same event reader.
     */
    private boolean jumpToItems = false;

    private Resource resource;

    private InputStream inputStream;

    /**
     * Wraps eventReader so that the marshaller sees one fragment, between markStartFragment and
     * markFragmentProcessed, as a whole document.
     */
    private FragmentEventReader fragmentReader;

    /**
     * The raw event reader beneath fragmentReader; jumpToItem skips fragments on it directly.
     */
    private XMLEventReader eventReader;

    private Class<T> targetType;

    private IBxmMarshaller marshaller;

    private String dataFragmentElementName;

    private String dataFragmentElementNameSpace;
    
    /**
     * Set only when headerType is given.
     */
    private String headerFragmentElementName;

    private String headerFragmentElementNameSpace;

    /**
     * Set only when footerType is given.
     */
    private String footerFragmentElementName;

    private String footerFragmentElementNameSpace;

    private HeaderItemProcessor headerItemProcessor;

    private Class<? extends IOmmObject> headerType;
    
    private FooterItemProcessor footerItemProcessor;

    private Class<? extends IOmmObject> footerType;

    /**
     * True until doOpen has a stream, and true again at end of input, after a non-transient read
     * error or on close; the read thread stops looping once it sees true.
     */
    private boolean noInput;

    /**
     * When true, doOpen throws for a missing or unreadable resource; otherwise it logs and leaves
     * noInput true, so reads return null.
     */
    private boolean strict = true;

    /**
     * Holders passed from the read thread to doRead in input order; every access happens under
     * queueMonitor.
     */
    private final LinkedList<ItemHolder<T>> items = new LinkedList<ItemHolder<T>>();

    /**
     * Lock and wait/notify monitor for items, awaited and the shutdown in doClose.
     */
    private volatile Object queueMonitor = new Object();

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * Public constructor for the reader.
     */
    public AsynchronousStaxEventItemReader() {
        // The name prefixes the execution context keys, so two such readers in one context need
        // distinct names.
        setName(ClassUtils.getShortName(AsynchronousStaxEventItemReader.class));
    }

    /**
     * Public constructor for the reader.
     */
    public AsynchronousStaxEventItemReader(String name) {
        setName(name);
    }

    /**
     * @param strict
     *            should be true if exception should be thrown if the input
     *            resource does not exist.
     */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * @param targetType
     *            the type of object to unmarshall into.
     */
    public void setTargetType(Class<T> targetType) {
        this.targetType = targetType;
    }

    public HeaderItemProcessor getHeaderItemProcessor() {
        return headerItemProcessor;
    }

    public void setHeaderItemProcessor(HeaderItemProcessor headerItemProcessor) {
        // A null processor is rejected; header handling is turned off by leaving the processor
        // unset.
        Assert.notNull(headerItemProcessor);
        this.headerItemProcessor = headerItemProcessor;
    }

    public Class<? extends IOmmObject> getHeaderType() {
        return headerType;
    }

    public void setHeaderType(Class<? extends IOmmObject> headerType) {
        this.headerType = headerType;
    }

    public FooterItemProcessor getFooterItemProcessor() {
        return footerItemProcessor;
    }

    public void setFooterItemProcessor(FooterItemProcessor footerItemProcessor) {
        Assert.notNull(footerItemProcessor);
        this.footerItemProcessor = footerItemProcessor;
    }

    public Class<? extends IOmmObject> getFooterType() {
        return footerType;
    }

    public void setFooterType(Class<? extends IOmmObject> footerType) {
        this.footerType = footerType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {

        // Creates the marshaller on the first call only; the same marshaller serves data, header
        // and footer fragments.
        if (this.marshaller == null) {
            this.marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.JAXB);
            this.marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
        }

        Assert.notNull(targetType, "The targetType can not be null.");

        XmlRootElement xmlRootElementAnnotation = null;

        // The target type must carry @XmlRootElement; for example, the name "record" makes each
        // <record> element, at any depth, one item.
        Assert.notNull(xmlRootElementAnnotation = targetType.getAnnotation(XmlRootElement.class), "TargetType is not IOmmObject");

        this.dataFragmentElementName = xmlRootElementAnnotation.name();

        // The annotation's "##default" namespace marker becomes null, which
        // moveCursorToNextFragment treats as matching the local name in any namespace.
        this.dataFragmentElementNameSpace = xmlRootElementAnnotation.namespace() != null
                && !DEFAULT_ANNOTATED_NAME.equals(xmlRootElementAnnotation.namespace()) ? xmlRootElementAnnotation.namespace() : null;

        if (headerType != null) {
            Assert.notNull(xmlRootElementAnnotation = headerType.getAnnotation(XmlRootElement.class), "HeaderType is not IOmmObject");
            this.headerFragmentElementName = xmlRootElementAnnotation.name();
            this.headerFragmentElementNameSpace = xmlRootElementAnnotation.namespace() != null
                    && !DEFAULT_ANNOTATED_NAME.equals(xmlRootElementAnnotation.namespace()) ? xmlRootElementAnnotation.namespace() : null;
        }

        if (footerType != null) {
            Assert.notNull(xmlRootElementAnnotation = footerType.getAnnotation(XmlRootElement.class), "FooterType is not IOmmObject");
            this.footerFragmentElementName = xmlRootElementAnnotation.name();
            this.footerFragmentElementNameSpace = xmlRootElementAnnotation.namespace() != null
                    && !DEFAULT_ANNOTATED_NAME.equals(xmlRootElementAnnotation.namespace()) ? xmlRootElementAnnotation.namespace() : null;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.springframework.batch.item.support.AbstractItemCountingItemStreamItemReader#open(org.springframework
     * .batch.item.ExecutionContext)
     */
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        // With no saved maximum, any saved count is below it.
        int maxItemCount = Integer.MAX_VALUE;

        ExecutionContextUserSupport ecSupport = getExecutionContextUserSupport();

        if (executionContext.containsKey(ecSupport.getKey(READ_COUNT_MAX))) {
            maxItemCount = executionContext.getInt(ecSupport.getKey(READ_COUNT_MAX));
        }

        // Example: a saved count of 40 and no maximum sets jumpToItems, so the skip and the thread
        // start happen in jumpToItem; a saved count equal to the maximum leaves it false and
        // doOpen starts the thread.
        if (executionContext.containsKey(ecSupport.getKey(READ_COUNT))) {
            int itemCount = executionContext.getInt(ecSupport.getKey(READ_COUNT));
            if (itemCount < maxItemCount) {
                this.jumpToItems = true;
            }
        }

        // The base class calls doOpen and, on restart, jumpToItem from here, so the flag has to be
        // set before this call.
        super.open(executionContext);

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.batch.item.support.AbstractItemCountingItemStreamItemReader#doOpen()
     */
    @Override
    protected void doOpen() throws Exception {

        Assert.notNull(resource, "The resource can not be null.");

        // Stays true on every early return, so a missing or unreadable resource in non-strict mode
        // yields null from the first read.
        noInput = true;
        if (!resource.exists()) {
            if (strict) {
                throw new IllegalStateException("Input resource must exist (reader is in 'strict' mode): " + resource);
            }
            logger.warn("Input resource does not exist [{}].", resource.getDescription());
            return;
        }

        if (!resource.isReadable()) {
            if (strict) {
                throw new IllegalStateException("Input resource must be readable (reader is in 'strict' mode): " + resource);
            }
            logger.warn("Input resource is not readable [{}].", resource.getDescription());
            return;
        }

        this.inputStream = bufferedReaderFactory.create(resource);
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // external entities are never resolved from the input
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        this.eventReader = xmlInputFactory.createXMLEventReader(this.inputStream);
        this.fragmentReader = new DefaultFragmentEventReader(eventReader);
        // Cleared only once both readers exist.
        noInput = false;
        
        // The header is handled synchronously, before any data read or read thread. The search
        // consumes every event ahead of the header, so if there is no header element the cursor
        // ends at the end of the input.
        if (headerItemProcessor!=null && headerType != null) {
            boolean success = false;
            try {
                success = moveCursorToNextFragment(this.fragmentReader, headerFragmentElementName, headerFragmentElementNameSpace);
            } catch (NonTransientResourceException e) {
                // A broken stream marks the input finished before the error is rethrown, so later
                // reads return null.
                noInput = true;
                throw e;
            }

            if (success) {
                // The fragment reader presents the header element as a standalone document; the
                // finally moves past the fragment even when unmarshalling or the processor throws.
                fragmentReader.markStartFragment();
                try {
                    Object headerItem = marshaller.unmarshal(headerType, fragmentReader);
                    headerItemProcessor.headerProcess(headerItem);
                } finally {
                    fragmentReader.markFragmentProcessed();
                }
            }
        }

        if (!jumpToItems) {
            logger.debug("startReadProcessor............................................................");
            startReadProcessor();
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.batch.item.support.AbstractItemCountingItemStreamItemReader#doRead()
     */
    @Override
    protected T doRead() throws Exception {

        // Until the thread starts (queue size 1 or less, or a restart not yet skipped), reads run
        // on the caller's thread.
        if (!this.astarted) {
            return doReadInternal();
        }
        if (noInput) {
            return null;
        }

        synchronized (this.queueMonitor) {
            // Waits until the read thread queues a holder; awaited tells the producer to notify.
            while (this.items.size() == 0) {
                this.awaited = true;
                this.queueMonitor.wait();
            }

            ItemHolder<T> itemHolder = this.items.pollFirst();

            try {
                if (itemHolder == null) {
                    noInput = true;
                    return null;
                }
                if (itemHolder.getThrowable() != null) {
                    // check error
                    if (itemHolder.getThrowable() instanceof RuntimeException) {
                        throw (RuntimeException) itemHolder.getThrowable();
                    } else if (itemHolder.getThrowable() instanceof Exception) {
                        throw (Exception) itemHolder.getThrowable();
                    } else if (itemHolder.getThrowable() instanceof Error) {
                        throw (Error) itemHolder.getThrowable();
                    } else {
                        throw new UndeclaredThrowableException(itemHolder.getThrowable());
                    }
                }

                // A null item marks end of input; once noInput is set, every later call returns
                // null without touching the queue.
                if (itemHolder.getItem() == null) {
                    noInput = true;
                    return null;
                }

                return itemHolder.getItem();
            } finally {
                // Wakes a producer waiting on a full queue now that a slot is free; this also runs
                // when an error is rethrown.
                if (this.awaited) {
                    this.queueMonitor.notify();
                    this.awaited = false;
                }
            }
        }
    }

    /**
     * Reads one data fragment from the shared fragment reader and unmarshals it, or returns null
     * at end of input; the read thread calls it once started, otherwise doRead does.
     */
    protected T doReadInternal() throws Exception {

        if (noInput) {
            return null;
        }

        T item = null;

        boolean success = false;
        try {
            success = moveCursorToNextFragment(this.fragmentReader, dataFragmentElementName, dataFragmentElementNameSpace);
        } catch (NonTransientResourceException e) {
            noInput = true;
            throw e;
        }

        if (success) {
            // The finally skips past the fragment even when unmarshalling fails, so the next call
            // starts at the following fragment.
            fragmentReader.markStartFragment();
            try {
                @SuppressWarnings("unchecked")
                T mappedFraement = (T) marshaller.unmarshal(targetType, fragmentReader);
                item = mappedFraement;
            } finally {
                fragmentReader.markFragmentProcessed();
            }
        }

        return item;

    }

    /**
     * Move the cursor in the event reader to the next occurrence of the root
     * fragment (i.e. including the element name specified by the fragment root
     * element name, or the same element with a namespace if that is defined).
     * Footer fragments met on the way are handed to the footer item processor.
     * 
     * @param reader
     *            the current reader
     * @return true if a fragment root element is found and the next event is
     *         ready to be read.
     * 
     * @throws NonTransientResourceException
     *             if there is an error reading the input source.
     */
    @SuppressWarnings("unchecked")
    protected boolean moveCursorToNextFragment(XMLEventReader reader, String fragmentName, String fragmentNamespace)
            throws NonTransientResourceException {
        // Each pass skips to the next start element and peeks at it without consuming it; a match
        // is left unread for the caller's markStartFragment.
        try {
            while (true) {
                while (reader.peek() != null && !reader.peek().isStartElement()) {
                    reader.nextEvent();
                }
                // A null from peek means the events are used up.
                if (reader.peek() == null) {
                    return false;
                }
                QName startElementName = ((StartElement) reader.peek()).getName();
                // Matching is by local name; a null namespace accepts any URI. Example: name
                // "record" with a null namespace accepts both <record> and <x:record>.
                if (startElementName.getLocalPart().equals(fragmentName)) {
                    if (fragmentNamespace == null) {
                        break;
                    }
                    if (startElementName.getNamespaceURI().equals(fragmentNamespace)) {
                        break;
                    }
                } else if (footerItemProcessor != null && startElementName.getLocalPart().equals(footerFragmentElementName)) {
                    if (footerFragmentElementNameSpace == null) {
                        fragmentReader.markStartFragment();
                        try {
                            Object footerIObject = marshaller.unmarshal(footerType, fragmentReader);
                            footerItemProcessor.footerProcess(footerIObject);
                        } catch (Exception e) {
                            logger.error("footerItem unmarshall is failed.", e);
                        } finally {
                            fragmentReader.markFragmentProcessed();
                        }
                        continue;
                    } else if (startElementName.getNamespaceURI().equals(footerFragmentElementNameSpace)) {
                        fragmentReader.markStartFragment();
                        try {
                            Object footerIObject = marshaller.unmarshal(footerType, fragmentReader);
                            footerItemProcessor.footerProcess(footerIObject);
                        } catch (Exception e) {
                            logger.error("footerItem unmarshall is failed.", e);
                        } finally {
                            fragmentReader.markFragmentProcessed();
                        }
                        continue;
                    }
                }
                // Consumes only the non-matching start tag, so its child elements are still
                // searched and fragments nested at any depth are found.
                reader.nextEvent();
            }
        } catch (XMLStreamException e) {
            // Stream errors become NonTransientResourceException, to which callers respond by
            // setting noInput.
            throw new NonTransientResourceException("Error while reading from event reader.", e);
        }
        return true;
    }

    @Override
    protected void jumpToItem(int itemIndex) throws Exception {
        // Each pass consumes events up to the next data start tag and then its matching end tag,
        // by local name only; for example, itemIndex 3 skips three fragments.
        for (int i = 0; i < itemIndex; i++) {
            readToStartFragment();
            readToEndFragment();
        }

        // Starting the thread only after the skip keeps it from reading fragments that were
        // already processed.
        if (this.jumpToItems) {
            logger.debug("startReadProcessor............................................................");
            startReadProcessor();
        }
    }

    @Override
    protected void doClose() throws Exception {
        // stop the read processor before its streams close; a reopen starts it again on an empty queue
        synchronized (this.queueMonitor) {
            // Done under the lock so a producer waiting on a full queue wakes, sees noInput, reads
            // null and leaves its loop; notifyAll wakes every waiter.
            noInput = true;
            this.queueMonitor.notifyAll();
        }
        if (this.readThread != null) {
            // Waits for any read in progress to finish, so the streams are not closed beneath it.
            this.readThread.join();
        }
        // Drops read-ahead holders that were never consumed.
        this.items.clear();
        this.astarted = this.jumpToItems = false;

        try {
            if (this.fragmentReader != null) {
                this.fragmentReader.close();
            }
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } finally {
            // Nulled in the finally, so a later close skips streams that were already closed, even
            // if one close threw.
            this.fragmentReader = null;
            this.inputStream = null;
        }
    }

    private void readToStartFragment() throws XMLStreamException {
        while (true) {
            XMLEvent nextEvent = null;
            // Compares the local name only, with no namespace check; nextEvent throws once the
            // events run out.
            if ((nextEvent = eventReader.nextEvent()).isStartElement() && ((StartElement) nextEvent).getName().getLocalPart().equals(dataFragmentElementName)) {
                break;
            }
        }
    }

    private void readToEndFragment() throws XMLStreamException {
        while (true) {
            XMLEvent nextEvent = null;
            if ((nextEvent = eventReader.nextEvent()).isEndElement()
                    && ((EndElement) nextEvent).getName().getLocalPart().equals(dataFragmentElementName)) {
                break;
            }
        }
    }

    private void startReadProcessor() {
        if (this.astarted || queueSize <= 1) { // the read processor needs a queue of two or more; below that doRead reads itself
            return;
        }

        (this.readThread = NamedExecutors.namedPrivilegedThreadFactory("readProcessor").newThread(new Runnable() {
            // Set when the wait on a full queue is interrupted; the thread then exits without
            // queuing anything more.
            boolean interrupted = false;

            public void run() {
                if (interrupted) {
                    return;
                }

                // At end of input, doReadInternal keeps returning null and null holders are queued
                // until the queue fills. The consumer's first null sets noInput, and its notify
                // lets this loop read once more and exit.
                while (!noInput && queueSize > 1) {
                    synchronized (queueMonitor) {
                        // Example with queue size 20: with 20 holders waiting, the producer blocks
                        // until doRead takes one; the noInput check keeps a closing reader from
                        // waiting.
                        if (items.size() >= queueSize && !noInput) {
                            try {
                                awaited = true;
                                queueMonitor.wait();
                            } catch (InterruptedException e) {
                                logger.warn("read buffer waiting interrupted.", e);
                                interrupted = true;
                            }
                        }
                    }

                    if (interrupted) {
                        return;
                    }

                    T item = null;
                    Throwable th = null;

                    // Errors are queued in order with the items. A NonTransientResourceException
                    // has already set noInput, so the loop ends after it, while an unmarshalling
                    // failure lets reading go on with the next fragment.
                    try {
                        item = doReadInternal();
                    } catch (Throwable t) {
                        th = t;
                        synchronized (queueMonitor) {
                            items.addLast(new ItemHolder<T>(item, th));
                            // Notifies only when doRead is waiting on an empty queue.
                            if (awaited) {
                                queueMonitor.notify();
                                awaited = false;
                            }
                        }
                        continue;
                    }

                    synchronized (queueMonitor) {
                        items.addLast(new ItemHolder<T>(item, th));
                        if (awaited) {
                            queueMonitor.notify();
                            awaited = false;
                        }
                    }
                }
            }
        })).start();

        // Set after start, so doRead switches to the queue from its next call.
        this.astarted = true;
    }

    /**
     * Pairs one read result with the error raised while reading it: only the error is set on
     * failure, and both are null at end of input.
     */
    class ItemHolder<I> {
        private I item;

        private Throwable throwable;

        public ItemHolder(I item, Throwable throwable) {
            this.item = item;
            this.throwable = throwable;
        }

        public I getItem() {
            return item;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        @Override
        public String toString() {
            return "ItemHolder [item=" + item + ", throwable=" + throwable + "]";
        }

    }
}
