package bxm.batch.util;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.batch.core.context.util.BxmOnDemandUtils;
import bxm.batch.core.job.BxmDefaultJobListener;
import bxm.batch.item.file.AsynchronousFlatFileItemReader;
import bxm.batch.item.file.ItemMapper;
import bxm.batch.item.file.TransactionalFlatFileItemWriter;
import bxm.batch.item.file.mapping.ItemOmmMapper;
import bxm.batch.item.file.mapping.LineOmmMapper;
import bxm.batch.item.file.transform.ItemOmmAggregator;
import bxm.batch.item.file.transform.LineOmmAggregator;
import bxm.common.util.StringUtils;
import bxm.container.OnDemandCommandOption;
import bxm.omm.root.IOmmObject;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.springframework.batch.core.JobParameters;
import org.springframework.core.io.FileSystemResource;

/**
 * 공통 개발 지원 유틸리티
 */
public class BatchUtils {
	public static String getPid() {
		return BatchCommonUtil.getPid();
	}

	public static String getHostName() {
		return BatchCommonUtil.getHostName();
	}

	/**
	 * Job Parameters 조회
	 * 
	 * @return Job Parameters
	 */
	public static JobParameters getJobParameters() {
		return BatchApplicationContext.getJobParameters();
	}

	/**
	 * Job Parameters 매핑을 위한 params.xml 의 property의 name값을 통해 parameter 값을 반환 함. 
	 * @param key Job Parameters 매핑을 위한 params.xml 의 property의 name값
	 * @return parameter 값, 없으면 null
	 */
	public static String getJobParameter(String key) {
		if (getJobParameters().getParameters().containsKey(key)) {
			return getJobParameters().getString(key);
		} else {
			return null;
		}
	}

	/**
	 * Reader 생성를 마지막 객체인지 여부를 조회 한다.
	 * @param iommObject 현재 처리중인 객체
	 * @return 마지막 객체인지 여부
	 */
	public static boolean isLastReaderItem(IOmmObject iommObject) {
		return BatchApplicationContext.isLastReaderItem(iommObject);
	}

	/**
	 * 배치 Job이 재기동된 Job인지 여부
	 * 
	 * @return true 재기동된 Job, false 새로 기동된 Job
	 */
	public static boolean isRestart() {
		return BatchApplicationContext.isRestart();
	}

	/**
	 * 배치 타입(BatchType) 조회
	 * 
	 * @return BatchType 배치 타입
	 */
	public static BatchType getBatchType() {
		return BatchApplicationContext.getBatchType();
	}

	/**
	 * Job id
	 * 
	 * @return JobId
	 */
	public static String getJobId() {
		return BatchApplicationContext.getJobId();
	}

	/**잡 실행시간 조회
	 * @return 잡 실행시간
	 */
	public static Date getJobStartTime() {
		if(BxmDefaultJobListener.jobExecutionInfo.get() != null) {
			return BxmDefaultJobListener.jobExecutionInfo.get().getStartTime();
		}
		return null;
	}
	/**
	 * StepId
	 *@return StepId
	 * */
	public static String getStepId() {
		return BatchApplicationContext.getCurrentStepName();
	}

	/**
	 * 고정길이 데이터 Reader인스턴스 생성을 위한 Shortcut 메소드 입니다. 단순 파일 이름만으로 FlatFileMode로 생성 가능합니다.
	 * Reader가 Parsing하는 문자의 Encoding 형식은 Platform의 디폴트 Encoding Type입니다.
	 * 
	 * @param fileName  파일경로
	 * @param beanClass 레이아웃 Bean 클래스
	 * @return Reader
	 */
	public static <T> AsynchronousFlatFileItemReader<T> getFixedReader(String fileName, Class<T> beanClass) {
		return getFixedReader(fileName, beanClass, null);
	}

	/**
	 * 고정길이 데이터 Reader인스턴스 생성을 위한 Shortcut 메소드 입니다. 단순 파일 이름만으로 FlatFileMode로 생성 가능합니다.
	 * Reader가 Parsing하는 문자의 Encoding 형식을 정의 가능하며, Encodeing String 파라미터를 전달하지 않을 경우
	 * 디폴트로 Platform의 디폴트 Encoding Type을 적용합니다.
	 * 
	 * @param fileName  파일경로
	 * @param beanClass 레이아웃 Bean 클래스
	 * @param encoding  Parsing하는 문자의 Encoding
	 * @return Reader
	 */
	public static <T> AsynchronousFlatFileItemReader<T> getFixedReader(String fileName, Class<T> beanClass, String encoding) {
		AsynchronousFlatFileItemReader<T> reader = new AsynchronousFlatFileItemReader<>();
		reader.setName(getJobId() + UUID.randomUUID());
		if (StringUtils.hasText(encoding)) {
			reader.setEncoding(encoding);
		}
		FileSystemResource resource = new FileSystemResource(fileName);
		reader.setResource(resource);
		ItemOmmMapper<IOmmObject> itemOmmMapper = new ItemOmmMapper<>();
		itemOmmMapper.setTargetType((Class<IOmmObject>) beanClass);
		if (StringUtils.hasText(encoding)) {
			itemOmmMapper.setEncoding(encoding);
		}
		reader.setItemMapper((ItemMapper<T>) itemOmmMapper);
		return reader;
	}

	/**
	 * 분리문자 데이터 Reader인스턴스 생성을 위한 Shortcut 메소드 입니다. 단순 파일 이름만으로 FlatFileMode로 생성 가능합니다.
	 * Reader가 Parsing하는 문자의 Encoding 형식은 Platform의 디폴트 Encoding Type입니다.
	 * 
	 * @param fileName  파일경로
	 * @param beanClass 레이아웃 Bean 클래스
	 * @return Reader
	 */
	public static <T> AsynchronousFlatFileItemReader<T> getDelimitedReader(String fileName, Class<T> beanClass, String delimiter) {
		return getDelimitedReader(fileName, beanClass, delimiter, null);
	}

	/**
	 * 분리문자 데이터 Reader인스턴스 생성을 위한 Shortcut 메소드 입니다. 단순 파일 이름만으로 FlatFileMode로 생성 가능합니다.
	 * Reader가 Parsing하는 문자의 Encoding 형식을 정의 가능하며, Encodeing String 파라미터를 전달하지 않을 경우
	 * 디폴트로 Platform의 디폴트 Encoding Type을 적용합니다.
	 * 
	 * @param fileName  파일경로
	 * @param beanClass 레이아웃 Bean 클래스
	 * @param encoding  Parsing하는 문자의 Encoding
	 * @return Reader
	 */
	public static <T> AsynchronousFlatFileItemReader<T> getDelimitedReader(String fileName, Class<T> beanClass, String delimiter, String encoding) {
		AsynchronousFlatFileItemReader<T> reader = new AsynchronousFlatFileItemReader<>();
		reader.setName(getJobId() + UUID.randomUUID());
		if (StringUtils.hasText(encoding)) {
			reader.setEncoding(encoding);
		}
		FileSystemResource resource = new FileSystemResource(fileName);
		reader.setResource(resource);
		LineOmmMapper<T> lineOmmMapper = new LineOmmMapper<>();
		lineOmmMapper.setTargetType(beanClass);
		if (StringUtils.hasText(encoding)) {
			lineOmmMapper.setEncoding(encoding);
		}
		lineOmmMapper.setDelimiter(delimiter);
		reader.setLineMapper(lineOmmMapper);
		return reader;
	}

	/**
	 * 고정길이 데이터 Writer인스턴스 생성을 위한 Shortcut 메소드 입니다. 단순 파일 이름만으로 FlatFileMode로 생성 가능합니다.
	 * Writer가 Parsing하는 문자의 Encoding 형식은 Platform의 디폴트 Encoding Type입니다.
	 * 
	 * @param fileName  파일경로
	 * @param beanClass 레이아웃 Bean 클래스
	 * @return Writer
	 */
	public static <T> TransactionalFlatFileItemWriter<T> getFixedWriter(String fileName, Class<T> beanClass) {
		return getFixedWriter(fileName, beanClass, null);
	}

	/**
	 * 고정길이 데이터 Writer인스턴스 생성을 위한 Shortcut 메소드 입니다. 단순 파일 이름만으로 FlatFileMode로 생성 가능합니다.
	 * Writer가 Parsing하는 문자의 Encoding 형식을 정의 가능하며, Encodeing String 파라미터를 전달하지 않을 경우
	 * 디폴트로 Platform의 디폴트 Encoding Type을 적용합니다.
	 * 
	 * @param fileName  파일경로
	 * @param beanClass 레이아웃 Bean 클래스
	 * @param encoding  Parsing하는 문자의 Encoding
	 * @return Writer
	 */
	public static <T> TransactionalFlatFileItemWriter<T> getFixedWriter(String fileName, Class<T> beanClass, String encoding) {
		TransactionalFlatFileItemWriter<T> writer = new TransactionalFlatFileItemWriter<>();
		writer.setName(getJobId() + UUID.randomUUID());
		if (StringUtils.hasText(encoding)) {
			writer.setEncoding(encoding);
		}
		FileSystemResource resource = new FileSystemResource(fileName);
		writer.setResource(resource);
		ItemOmmAggregator<T> writerItemOmmAggregator = new ItemOmmAggregator<T>();
		writerItemOmmAggregator.setTargetType(beanClass);
		if (StringUtils.hasText(encoding)) {
			writerItemOmmAggregator.setEncoding(encoding);
		}
		writer.setItemAggregator(writerItemOmmAggregator);
		return writer;
	}

	/**
	 * 분리문자 데이터 Writer인스턴스 생성을 위한 Shortcut 메소드 입니다. 단순 파일 이름만으로 FlatFileMode로 생성 가능합니다.
	 * Writer가 Parsing하는 문자의 Encoding 형식은 Platform의 디폴트 Encoding Type입니다.
	 * 
	 * @param fileName  파일경로
	 * @param beanClass 레이아웃 Bean 클래스
	 * @return Writer
	 */
	public static <T> TransactionalFlatFileItemWriter<T> getDelimitedWriter(String fileName, Class<T> beanClass, String delimiter) {
		return getDelimitedWriter(fileName, beanClass, delimiter, null);
	}

	/**
	 * 분리문자 데이터 Writer인스턴스 생성을 위한 Shortcut 메소드 입니다. 단순 파일 이름만으로 FlatFileMode로 생성 가능합니다.
	 * Writer가 Parsing하는 문자의 Encoding 형식을 정의 가능하며, Encodeing String 파라미터를 전달하지 않을 경우
	 * 디폴트로 Platform의 디폴트 Encoding Type을 적용합니다.
	 * 
	 * @param fileName  파일경로
	 * @param beanClass 레이아웃 Bean 클래스
	 * @param encoding  Parsing하는 문자의 Encoding
	 * @return Writer
	 */
	public static <T> TransactionalFlatFileItemWriter<T> getDelimitedWriter(String fileName, Class<T> beanClass, String delimiter, String encoding) {
		TransactionalFlatFileItemWriter<T> writer = new TransactionalFlatFileItemWriter<T>();
		writer.setName(getJobId() + UUID.randomUUID());
		if (StringUtils.hasText(encoding)) {
			writer.setEncoding(encoding);
		}
		FileSystemResource resource = new FileSystemResource(fileName);
		writer.setResource(resource);
		LineOmmAggregator<T> lineOmmAggregator = new LineOmmAggregator<T>();
		lineOmmAggregator.setTargetType(beanClass);
		if (StringUtils.hasText(encoding)) {
			lineOmmAggregator.setEncoding(encoding);
		}
		lineOmmAggregator.setDelimiter(delimiter);
		writer.setLineAggregator(lineOmmAggregator);
		return writer;
	}

	/**
	 * Online에서의 Batch 기동 기능
	 * @param batJobId 배치기동 ID
	 * @param paramArr Job Parameters XML에서 정의된 parameter 명칭 배열
	 * @param opts     시스템별 기능사용을 위한 OnDemandCommandOption Set
	 */
	public static void startBatch(String batJobId, String[] paramArr, Set<OnDemandCommandOption> opts) {
		try {
			BxmOnDemandUtils.startBatch(batJobId, paramArr, opts);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
